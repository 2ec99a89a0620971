/*
 * Shows a photo wall with two tabs: a paged feed of all photos, grouped three to a bundle, and a
 * three-column grid of the signed-in user's own photos. onViewCreated attaches both adapters and
 * then calls init. init sets the header for the current login state, wires the tab, refresh,
 * scroll and upload listeners, and calls loadApiData. loadApiData fetches the first feed page and,
 * when a login email is stored, the user's photos. handlePhotoResponse bundles each page and
 * records the last photo's timestamp, which the endless-scroll listener passes on to fetch the
 * next page.
 */
package com.draratra.mytao.ui.main.socialwall

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.balysv.materialripple.MaterialRippleLayout
import com.draratra.mytao.R
import com.draratra.mytao.data.api.socialwall.SocialWallPostManager
import com.draratra.mytao.data.api.socialwall.model.PicturesResponseModel
import com.draratra.mytao.data.api.socialwall.model.SocialWallPhotoBundle
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.MelvarelUtils
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.view.EndlessRecyclerViewScrollListener
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class SocialWallFragment : MainActivityBaseFragment() {

    companion object {
        fun newInstance(): SocialWallFragment {
            return SocialWallFragment()
        }
    }

    /**
     * A click passes the tapped item to the detail screen. Both `!!` throw if the fragment is
     * detached or the item is null.
     */
    internal val socialWallPhotoAdapter = SocialWallPhotoAdapter {
        NavigationManager.goToSocialWallPhotoDetail(fragmentManager!!, it!!)
    }

    internal val socialWallMyPhotoAdapter = SocialWallMyPhotoAdapter {
        NavigationManager.goToSocialWallPhotoDetail(fragmentManager!!, it!!)
    }

    override fun getLayout(): Int {
        return R.layout.social_wall_fragment
    }

    override fun initTitle() {
        redToolbar()

        setTitle(R.string.menu_social_wall_string)
    }

    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_social_wall))
    }

    /**
     * Paging cursor for the feed. It stays at -1 until a response with at least one picture
     * arrives, then holds that response's last dateTs. getNextPictures receives it.
     */
    var latestPhotoTimestamp: Long = -1

    // The my-pictures answer fills views, so its request is disposed with the view.
    private var myPicturesDisposable: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.rvAllPhotos)?.adapter = socialWallPhotoAdapter

        requireView().findViewById<RecyclerView>(R.id.rvMyPhotos).layoutManager = GridLayoutManager(context, 3)
        requireView().findViewById<RecyclerView>(R.id.rvMyPhotos).adapter = socialWallMyPhotoAdapter

        closeDrawer()
        tagAnalytics()
        initTitle()

        // init runs last, after both adapters are attached, so the first API results land in
        // adapters that are already bound.
        init()
    }

    override fun onDestroyView() {
        // The subscription is disposed before the view is torn down, because its success handler
        // calls requireView().
        myPicturesDisposable?.dispose()
        super.onDestroyView()
    }

    private fun init() {
        // A user counts as logged out only when userV2 and the OAuth access token are both null.
        // Either one alone makes the header show the logged-in state.
        if (AppPrefs.userV2 == null && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null) {
            showLoginHeader()
        } else {
            // Missing name parts become empty strings, so a token-only login still shows a header.
            // The photo count is blanked here and filled later by the my-pictures response.
            requireView().findViewById<TextView>(R.id.tvSocialWallUserName).text = "${AppPrefs.userV2?.firstName.orEmpty()} ${AppPrefs.userV2?.lastName.orEmpty()}"
            requireView().findViewById<TextView>(R.id.tvSocialWallPhotoCount).text = ""

            requireView().findViewById<AppCompatImageButton>(R.id.ibSocialWallLogin).setImageResource(R.drawable.social_wall_logout)
            requireView().findViewById<AppCompatImageButton>(R.id.ibSocialWallLogin).setOnClickListener {
                // The uid and email are read before clearUserData runs. showLoginHeader then swaps
                // this logout listener for a login one.
                MelvarelUtils.notifyLogout(AppPrefs.userV2?.originalUid.orEmpty(), AppPrefs.loginEmail)
                AppPrefs.clearUserData(context!!, true)
                showLoginHeader()
            }
        }

        // The all-photos tab hides both my-photos views, whatever the login state, so switching
        // back from the other tab resets them.
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlSocialWallAllPhotos).setOnClickListener {
            // Set views style
            requireView().findViewById<TextView>(R.id.tvSocialWallAllPhotos).setBackgroundColor(resources.getColor(R.color.colorOrangeDark))
            requireView().findViewById<TextView>(R.id.tvSocialWallAllPhotos).setTextColor(resources.getColor(android.R.color.white))

            requireView().findViewById<TextView>(R.id.tvSocialWallMyPhotos).setBackgroundColor(resources.getColor(R.color.colorGrey))
            requireView().findViewById<TextView>(R.id.tvSocialWallMyPhotos).setTextColor(resources.getColor(R.color.colorOrangeDark))

            // Manage view visibility
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvAllPhotos).visibility = View.VISIBLE

            requireView().findViewById<RelativeLayout>(R.id.rlSocialWallMyPhotosLogged).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvSocialWallMyPhotosNotLogged).visibility = View.GONE
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlSocialWallMyPhotos).setOnClickListener {
            // Set views style
            requireView().findViewById<TextView>(R.id.tvSocialWallAllPhotos).setBackgroundColor(resources.getColor(R.color.colorGrey))
            requireView().findViewById<TextView>(R.id.tvSocialWallAllPhotos).setTextColor(resources.getColor(R.color.colorOrangeDark))

            requireView().findViewById<TextView>(R.id.tvSocialWallMyPhotos).setBackgroundColor(resources.getColor(R.color.colorOrangeDark))
            requireView().findViewById<TextView>(R.id.tvSocialWallMyPhotos).setTextColor(resources.getColor(android.R.color.white))

            // Manage view visibility
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvAllPhotos).visibility = View.GONE

            // Login is checked at click time, so logging out while on this tab takes effect on the
            // next click.
            if (AppPrefs.userV2 == null && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null) {
                requireView().findViewById<TextView>(R.id.tvSocialWallMyPhotosNotLogged).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.rlSocialWallMyPhotosLogged).visibility = View.VISIBLE
            }
        }

        // The cast requires that rvAllPhotos already has a LinearLayoutManager (or a subclass)
        // when this line runs. Otherwise the cast throws.
        requireView().findViewById<RecyclerView>(R.id.rvAllPhotos).addOnScrollListener(object : EndlessRecyclerViewScrollListener(requireView().findViewById<RecyclerView>(R.id.rvAllPhotos).layoutManager as LinearLayoutManager) {
            // Each extra page is appended without clearing the adapter. The next call then uses
            // whatever latestPhotoTimestamp this page's handlePhotoResponse set.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                progressSubject.onNext(true)
                SocialWallPostManager.getNextPictures(latestPhotoTimestamp)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            progressSubject.onNext(false)
                            handlePhotoResponse(it)
                        }, {
                            progressSubject.onNext(false)
                            AppLog.error(it.localizedMessage)
                        })
            }
        })

        // Set a refresh listener for the SwipeRefreshLayout
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            loadApiData()

            // The spinner is dismissed at once rather than when the requests finish.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
        }

        // API calls
        loadApiData()

        requireView().findViewById<AppCompatImageButton>(R.id.ibSocialWallAddPhoto).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Upload requires the same login test as the header. Without it, a toast is shown
                // and no permission is requested.
                if (AppPrefs.userV2 == null && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null) {
                    Toast.makeText(context, R.string.my_account_not_connected_string, Toast.LENGTH_SHORT).show()
                    return
                }
                // We ask for the different kinds of required permissions : CAMERA and WRITE_EXTERNAL_STORAGE
                RxPermissions(this@SocialWallFragment)
                        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA)
                        .subscribe(Consumer { granted ->
                            if (granted!!) {
                                // RxPermissions emits a single combined result for the two
                                // permissions. It is true only when both are granted, and only
                                // then does navigation happen. A denial does nothing.
                                NavigationManager.goToSocialWallPhotoUpload(fragmentManager!!)
                            }
                        })
            }
        })
    }

    /**
     * Resets the header to placeholder texts and rebinds the button to open the account screen.
     */
    fun showLoginHeader() {
        requireView().findViewById<TextView>(R.id.tvSocialWallUserName).text = getString(R.string.original_kids_header_username_string)
        requireView().findViewById<TextView>(R.id.tvSocialWallPhotoCount).text = getString(R.string.original_kids_header_number_photo_string)

        requireView().findViewById<AppCompatImageButton>(R.id.ibSocialWallLogin).setImageResource(R.drawable.social_wall_login)
        requireView().findViewById<AppCompatImageButton>(R.id.ibSocialWallLogin).setOnClickListener {
            NavigationManager.goToAccount(fragmentManager!!, null)
        }
    }

    override fun loadApiData() {
        super.loadApiData()

        SocialWallPostManager.getFirstPictures()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    progressSubject.onNext(false)
                    // Clearing before adding makes a refresh replace the feed instead of
                    // appending. If the response is empty, the list stays empty and
                    // latestPhotoTimestamp keeps its old value.
                    socialWallPhotoAdapter.clear()
                    handlePhotoResponse(it)
                }, {
                    progressSubject.onNext(false)
                    AppLog.error(it.localizedMessage)
                })

        // The user's own photos are fetched only when a login email is stored. If no email is
        // stored, the grid keeps its previous content.
        AppPrefs.loginEmail?.let {
            myPicturesDisposable = SocialWallPostManager.getMyPictures(it)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        progressSubject.onNext(false)
                        socialWallMyPhotoAdapter.clear()
                        // Inside this block `it` is the response, and the inner `it` is each
                        // picture.
                        it.pictures.forEach {
                            socialWallMyPhotoAdapter.add(it)
                        }

                        if (it.pictures.size > 0) {
                            // The add-photo hint appears only when the user has no pictures. For
                            // example, 0 pictures shows it and 4 hides it.
                            requireView().findViewById<TextView>(R.id.tvSocialWallAddPhoto).visibility = View.GONE
                        } else {
                            requireView().findViewById<TextView>(R.id.tvSocialWallAddPhoto).visibility = View.VISIBLE
                        }

                        // The count is both the plural selector and the format argument. For
                        // example, 1 selects the singular form and 5 the plural.
                        requireView().findViewById<TextView>(R.id.tvSocialWallPhotoCount).text = resources.getQuantityString(R.plurals.original_kids_number_of_pictures_string, it.pictures.size, it.pictures.size)
                    }, {
                        progressSubject.onNext(false)
                        AppLog.error(it.localizedMessage)
                    })
        }
    }

    /**
     * Groups pictures into bundles of three, with the last bundle holding one or two when fewer
     * than three remain. For example, with 7 pictures, i=0 gives 0,1,2 and i=3 gives 3,4,5. Then
     * i=6 gives (6, getOrNull(7)=null). With 6 pictures, i=3 has 3+3 == 6, so it still builds a
     * full bundle.
     */
    fun handlePhotoResponse(response: PicturesResponseModel) {
        var i = 0
        while (i < response.pictures.size) {
            // Fewer than three photos left: the last bundle holds the one or two left
            if (i + 3 > response.pictures.size) {
                socialWallPhotoAdapter.add(SocialWallPhotoBundle(response.pictures[i], response.pictures.getOrNull(i + 1)))
            } else {
                socialWallPhotoAdapter.add(SocialWallPhotoBundle(response.pictures[i], response.pictures[i + 1], response.pictures[i + 2]))
            }

            i += 3
        }

        // An empty response leaves the cursor unchanged. The last element's dateTs is used as the
        // cursor, so the list's order decides which photo the next page starts after.
        response.pictures.lastOrNull()?.let { latestPhotoTimestamp = it.dateTs }
    }
}
