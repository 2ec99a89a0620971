/*
 * Shows the current user's notification history in a list, or an empty-state text when that
 * history is empty, under a red toolbar with its title. onViewCreated closes the drawer, sets the
 * title, logs the screen and then calls loadData, which reads the history from
 * NotificationCenterHelper and builds a NotificationCenterAdapter. The adapter's click callback
 * opens a web view or launches an app deep link. The "mark all read" button is shown, hidden and
 * faded from three places: the unread check, its own click and the list's scroll state. The
 * adapter field is assigned only inside loadData, so anything touching it must run after that
 * call.
 */
package com.draratra.mytao.ui.notificationcenter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.draratra.mytao.R
import com.draratra.mytao.data.notification.NotificationHistoryHeaderItem
import com.draratra.mytao.data.notification.NotificationHistoryItem
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.extension.fadeIn
import com.draratra.mytao.utils.extension.fadeOut
import com.draratra.mytao.utils.notification.NotificationCenterHelper

class NotificationCenterFragment : MainActivityBaseFragment() {

    /**
     * Assigned only when the history is non-null and non-empty; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: NotificationCenterAdapter

    override fun getLayout(): Int = R.layout.notification_center_fragment

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_notification_center_string)
    }

    override fun tagAnalytics() {
        //analytics tracking
        AnalyticsManager.trackScreen(getString(R.string.screen_catalog))
    }

    /**
     * loadData calls requireView(), so it must come after super.onViewCreated, when the view
     * exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        closeDrawer()

        initTitle()
        tagAnalytics()
        loadData()
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * When the history is null nothing here runs, and the views keep their layout defaults.
     */
    fun loadData() {
        val historyList = NotificationCenterHelper.notificationHistoryByUserId
        historyList?.let {
            if (it.isNotEmpty()) {
                // any stops at the first unseen item; the button shows only if at least one
                // exists.
                val hasUnreadItem = it.any { item ->
                    !item.hasBeenSeen
                }

                if (hasUnreadItem) {
                    requireView().findViewById<MaterialButton>(R.id.vBtnNotificationMarkAllRead).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<MaterialButton>(R.id.vBtnNotificationMarkAllRead).visibility = View.GONE
                }

                requireView().findViewById<RecyclerView>(R.id.vRvNotificationCenter).visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.vTvNotificationEmpty).visibility = View.GONE

                // The listener is set before adapter is assigned below, but it runs only on a
                // later click, by which time loadData has finished and adapter is set. Sections
                // are rebuilt so the list reflects the new read state before the full refresh.
                requireView().findViewById<MaterialButton>(R.id.vBtnNotificationMarkAllRead).setOnClickListener {
                    NotificationCenterHelper.markAllNotificationAsRead()
                    adapter.items = adapter.processItemsToSections()
                    requireView().findViewById<RecyclerView>(R.id.vRvNotificationCenter).adapter?.notifyDataSetChanged()
                    Toast.makeText(context, getString(R.string.notification_center_mark_all_read), Toast.LENGTH_SHORT).show()
                    requireView().findViewById<MaterialButton>(R.id.vBtnNotificationMarkAllRead).visibility = View.GONE
                }

                // The callback receives the clicked row and its view type. Every click first
                // refreshes the whole list, whatever the type.
                adapter = NotificationCenterAdapter { item, type ->
                    requireView().findViewById<RecyclerView>(R.id.vRvNotificationCenter).adapter?.notifyDataSetChanged()
                    // type 0 is a section header
                    if (type != 0) {
                        item as NotificationHistoryItem
                        // type 2 opens the body URL in a web view
                        if (item.notificationData.sm.type == 2) {
                            // A null body means nothing opens. fragmentManager!! throws if the
                            // fragment is no longer attached.
                            item.notificationData.sm.body?.let {
                                val url = Uri.parse(it)

                                if (url != null) {
                                    NavigationManager.goToGenericWebViewFragment(fragmentManager!!, item.notificationData.sm.title, url.toString())
                                }
                            }
                        } else {
                            // Other types use the value of the first button. An intent is started
                            // only when its scheme matches the app scheme, ignoring case. A web
                            // URL or a null scheme makes the equals check false, so nothing is
                            // launched.
                            item.notificationData.sm.btn?.let {
                                it[0]?.let { btn ->
                                    val deepLink = Uri.parse(btn.value)
                                    //Check if it's a deeplink or a web URL
                                    if (deepLink.scheme.equals(getString(R.string.urlscheme_app), ignoreCase = true)) {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data = deepLink
                                        startActivity(intent)
                                    }
                                }
                            }
                        }
                    } else {
                        item as NotificationHistoryHeaderItem
                        //Do nothing.
                    }

                }

                // Items are grouped into header and notification rows before the adapter is
                // attached, so the first layout already has sections.
                adapter.items = adapter.processItemsToSections()
                val dividerItemDecoration = DividerItemDecoration(context,DividerItemDecoration.VERTICAL)
                requireView().findViewById<RecyclerView>(R.id.vRvNotificationCenter).addItemDecoration(dividerItemDecoration)
                requireView().findViewById<RecyclerView>(R.id.vRvNotificationCenter).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                    }

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)

                        // The cast throws ClassCastException if the list uses any other layout
                        // manager.
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val visibleItemCount = layoutManager.childCount
                        val totalItemCount = layoutManager.itemCount
                        // The position used is the first completely visible one, or -1 when no row
                        // is fully shown. With 10 items and 3 children, position 7 gives 7 + 3 =
                        // 10, below 11, so the button fades in while an item is unread. Position 8
                        // gives 11, which meets 11, so it fades out.
                        val lastItem = layoutManager.findFirstCompletelyVisibleItemPosition()
                        // Hide the button once the end of the list is reached
                        if (lastItem + visibleItemCount >= totalItemCount + 1) {
                            requireView().findViewById<MaterialButton>(R.id.vBtnNotificationMarkAllRead).fadeOut(250)
                                    .subscribe {
                                        // onComplete
                                    }
                        } else if (NotificationCenterHelper.notificationHistoryByUserId.any { !it.hasBeenSeen }) {
                            requireView().findViewById<MaterialButton>(R.id.vBtnNotificationMarkAllRead).fadeIn(500)
                                .subscribe {
                                     // onComplete
                                }
                        }
                    }
                })
                // The adapter is attached last, after its items, the divider and the scroll
                // listener are in place.
                requireView().findViewById<RecyclerView>(R.id.vRvNotificationCenter).adapter = adapter
            } else {
                // An empty history hides the list and the button and shows only the empty text.
                requireView().findViewById<RecyclerView>(R.id.vRvNotificationCenter).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.vTvNotificationEmpty).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.vBtnNotificationMarkAllRead).visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Takes no arguments, so a new instance carries no bundle state, and loadData always reads
         * the helper's current history.
         */
        fun newInstance(): NotificationCenterFragment {
            return NotificationCenterFragment()
        }
    }
}
