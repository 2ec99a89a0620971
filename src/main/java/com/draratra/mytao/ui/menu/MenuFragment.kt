/*
 * Shows the app's menu as a grid and sends each tapped entry to its screen. Items come from
 * MenuManager when the view is created, are wrapped in MenuDTO and appended to the adapter. A
 * TaoContextChangedEvent clears the adapter and loads the items again. The event subscription is
 * only active between onStart and onStop.
 */
package com.draratra.mytao.ui.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.draratra.mytao.R
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.api.menu.MenuManager
import com.draratra.mytao.data.api.menu.dto.MenuDTO
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.events.TaoContextChangedEvent
import com.draratra.mytao.utils.view.AnimatedGridRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit

class MenuFragment : Fragment() {
    
    /**
     * Picks the destination by the tapped item's title resource id; a null item or an unmatched id
     * falls through to the toast.
     */
    internal var menuAdapter = MenuAdapter {
        when (it?.getTitleRes()) {
            R.string.menu_home_string -> NavigationManager.goToHome(fragmentManager!!)
            R.string.menu_our_catalog_string -> NavigationManager.goToCatalog(fragmentManager!!)
            R.string.menu_stores_string -> NavigationManager.goToStores(fragmentManager!!)
            R.string.menu_scan_product_string -> {
                // The tutorial screen is shown instead of the scanner until AppPrefs records that
                // it has been seen.
                if (AppPrefs.hasSeenScanProductTutorial) {
                    NavigationManager.goToScanProduct(fragmentManager!!)
                } else {
                    NavigationManager.goToScanTutorial(fragmentManager!!)
                }
            }
            R.string.menu_lookbook_string -> NavigationManager.goToLookBooks(fragmentManager!!)
            R.string.menu_original_kids_string -> NavigationManager.goToOriginalKids(fragmentManager!!)
            R.string.menu_newlife_string -> NavigationManager.goToNewLife(context!!)
            R.string.menu_holyowly_string -> NavigationManager.goToGenericWebViewFragment(fragmentManager!!, TaoApp.app.getString(R.string.holyowly_title), AppPrefs.currentLang?.domainName + "/holyowly")
            R.string.menu_community_string -> {
                val card = AppPrefs.fidelityCard
                // A missing card goes to the no-card screen, and so does a stored card when a user
                // is signed in and the card's lastUpdate is more than 6 hours old; e.g. updated 7
                // hours ago gives 7h > 6h, so no-card. Otherwise the card detail opens.
                if (card == null || (AppPrefs.userV2 != null && System.currentTimeMillis() - card.lastUpdate > TimeUnit.HOURS.toMillis(6))) {
                    NavigationManager.goToCardNoCard(fragmentManager!!)
                } else {
                    NavigationManager.goToCardDetail(fragmentManager!!)
                }
            }
            R.string.menu_my_account_string -> {
                // Counts as signed in if userV2 is set or the OAuth token has a non-empty
                // access_token; a null token counts as empty.
                if (AppPrefs.userV2 != null || AppPrefs.getOAuthLoggedInAuthToken?.access_token.isNullOrEmpty().not()) {
                    NavigationManager.goToAccountDetail(fragmentManager!!, null, false, false)
                } else {
                    NavigationManager.goToAccount(fragmentManager!!, null)
                }
            }
            R.string.menu_my_settings_string -> NavigationManager.goToSettings(fragmentManager!!)
            R.string.menu_search_string -> NavigationManager.goToSearchProduct(fragmentManager!!)
            R.string.menu_notification_center_string -> NavigationManager.goToNotificationCenter(fragmentManager!!)
            // Opens the same account detail as My Account but with the last flag true.
            R.string.menu_tao_gift_carte_string -> NavigationManager.goToAccountDetail(fragmentManager!!, null, false, true)
            else -> {
                Toast.makeText(activity, "Work in progress...", Toast.LENGTH_SHORT).show()
            }
        }
        
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.menu_fragment, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // The adapter is attached before loadData so results delivered later land in a list that
        // is already shown.
        val recyclerView = requireView().findViewById<AnimatedGridRecyclerView>(R.id.menuFragmentRV)
        recyclerView.adapter = menuAdapter
        
        loadData()
    }
    
    override fun onStart() {
        super.onStart()
        // Registered here and unregistered in onStop, so context changes arriving while the
        // fragment is stopped trigger no reload.
        EventBus.getDefault().register(this)
    }
    
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
    
    /**
     * Appends to the adapter without clearing it, so a caller that reloads must clear first.
     * Results are delivered on the main thread; items arriving while the fragment has no context
     * are dropped, and errors are only logged.
     */
    private fun loadData() {
        MenuManager.INSTANCE.getMenuItems()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    it.forEach {
                        if (context != null) {
                            menuAdapter.add(MenuDTO(context!!, it))
                        }
                    }
                }, {
                    AppLog.error(it.localizedMessage)
                })
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaoContextChanged(event: TaoContextChangedEvent) {
        // Cleared first because loadData appends, which would otherwise duplicate every entry.
        menuAdapter.clear()
        loadData()
    }
}
