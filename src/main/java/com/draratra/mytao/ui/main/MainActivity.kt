/*
 * Hosts the app's single-activity shell: a navigation drawer, a fragment container driven through
 * NavigationManager, and a toolbar that switches between a white home look and a red look for
 * inner screens. onCreate wires the toolbar shortcuts, the drawer toggle and the messaging-SDK
 * observers. onStart and onStop register and unregister the foreground push receiver and the
 * EventBus subscription as a pair. onResume either shows a re-login dialog or routes the current
 * intent's app-scheme deep link by host. Back-stack changes flow through one listener into the
 * arrow and drawer-lock helpers, while the companion shares the live instance, a category cache
 * and two timers across instances.
 */
package com.draratra.mytao.ui.main

import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.melvarel.sdk.SMBaseActivity
import com.melvarel.sdk.SMEvent
import com.melvarel.sdk.SMForegroundGcmBroadcastReceiver
import com.melvarel.sdk.SMManager
import com.draratra.mytao.BuildConfig
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.CatalogManager
import com.draratra.mytao.data.api.catalog.dto.CategoryDTO
import com.draratra.mytao.data.api.catalog.dto.FacetValueDTO
import com.draratra.mytao.data.api.catalog.model.CategoryModel
import com.draratra.mytao.data.api.country.model.TAOLanguageType
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager
import com.draratra.mytao.data.api.search.SearchManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.delestage.DelestageFragment
import com.draratra.mytao.ui.main.catalog.category.SearchFragment
import com.draratra.mytao.ui.menu.MenuFragment
import com.draratra.mytao.ui.webview.WebViewFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.AppUtils
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.MelvarelUtils
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.events.TaoContextChangedEvent
import com.draratra.mytao.utils.locale.LocaleWrapper
import com.draratra.mytao.utils.notification.NotificationCenterHelper
import com.draratra.mytao.utils.privacy.PrivacyHelper
import com.draratra.mytao.utils.reviews.ReviewsManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : SMBaseActivity() {
    /**
     * Null until onCreate builds it, so every use is null-safe. It tints and animates the
     * hamburger/arrow icon, and once added as a drawer listener it also follows drawer slides.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * A new receiver is assigned in every onStart and unregistered in onStop, so it must not be
     * read before the first onStart has run.
     */
    lateinit var gcmReceiver: SMForegroundGcmBroadcastReceiver

    var isUpdateAvailable = false

    // Scanner
    var scanner: EditText? = null

    /**
     * Set only by refreshToolbarButton(Boolean), to the inverse of its argument. While true, the
     * navigation icon opens the drawer even when the back stack could pop. The no-argument refresh
     * triggered by back-stack changes leaves it untouched, so a forced state lasts until the
     * public overload is called again with true.
     */
    var menuIconForced = false

    var nbClick = 0
    /**
     * Created while the activity is constructed, so it posts to the main looper; onStop removes
     * any pending counter reset from it.
     */
    val handler = Handler()
    /**
     * Only puts nbClick back to 0. It is removed in onStop, so no reset fires after the activity
     * stops.
     */
    val runnable = object : Runnable {
        override fun run() {
            nbClick = 0
        }
    }

    /**
     * Held in a field so one listener object is registered in onCreate. On every push or pop it
     * resyncs the arrow and the drawer lock from the real back-stack state.
     */
    private val onBackStackChangedListener = FragmentManager.OnBackStackChangedListener { refreshToolbarButton() }

    /**
     * Red inner-screen mode: a white arrow on the primary colour, with the stores, card, cart and
     * search icons shown and close hidden. The trailing hide calls then turn off the search-right,
     * scan and catalog buttons, so those three are never visible after this call.
     */
    fun redToolbar() {
        drawerToggle?.drawerArrowDrawable?.setColor(ContextCompat.getColor(this, android.R.color.white))
        findViewById<Toolbar>(R.id.mainActivityToolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        findViewById<RelativeLayout>(R.id.mainActivityToolbarRedContent).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.mainActivityToolbarWhiteContent).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mainActivitySearch).visibility = View.GONE

        val searchFragment = supportFragmentManager.findFragmentById(R.id.mainActivityContainer)
        if (searchFragment is SearchFragment) {
            searchFragment.fromMenu
        }

        findViewById<LinearLayout>(R.id.llRedToolbarStores).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llRedToolbarCard).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llRedToolbarCart).visibility = View.VISIBLE
        findViewById<AppCompatImageButton>(R.id.ibRedToolbarSearch).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llRedToolbarClose).visibility = View.GONE

        hideScanButton()
        hideSearchButtonRight()
        hideCatalogButton()
    }

    /**
     * Same red background as redToolbar, but only the search and close buttons show, and close
     * gets the caller's listener. redToolbar and homeToolbar only hide the close view, so this
     * listener stays attached until the next closeToolbar call replaces it.
     */
    fun closeToolbar(clickListener: View.OnClickListener) {
        drawerToggle?.drawerArrowDrawable?.setColor(ContextCompat.getColor(this, android.R.color.white))
        findViewById<Toolbar>(R.id.mainActivityToolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        findViewById<RelativeLayout>(R.id.mainActivityToolbarRedContent).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.mainActivityToolbarWhiteContent).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mainActivitySearch).visibility = View.GONE

        findViewById<LinearLayout>(R.id.llRedToolbarStores).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llRedToolbarCard).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llRedToolbarCart).visibility = View.GONE
        findViewById<AppCompatImageButton>(R.id.ibRedToolbarSearch).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llRedToolbarClose).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llRedToolbarClose).setOnClickListener(clickListener)
    }

    /**
     * Each hide helper only sets GONE. Only redToolbar and closeToolbar make these views visible
     * again, so callers should pick a toolbar mode first and hide buttons after it.
     */
    fun hideStoresButton(){
        findViewById<LinearLayout>(R.id.llRedToolbarStores).visibility = View.GONE
    }

    fun hideSearchButton (){
        findViewById<AppCompatImageButton>(R.id.ibRedToolbarSearch).visibility = View.GONE
    }

    fun hideCardButton (){
        findViewById<LinearLayout>(R.id.llRedToolbarCard).visibility = View.GONE
    }

    fun hideCartButton (){
        findViewById<LinearLayout>(R.id.llRedToolbarCart).visibility = View.GONE
    }

    fun hideSearchButtonRight (){
        findViewById<LinearLayout>(R.id.llRedToolbarSearchRight).visibility = View.GONE
    }

    fun hideScanButton (){
        findViewById<LinearLayout>(R.id.llRedToolbarScan).visibility = View.GONE
    }

    fun hideCatalogButton (){
        findViewById<LinearLayout>(R.id.llRedToolbarCatalog).visibility = View.GONE
    }

    fun hideCloseButton() {
        findViewById<LinearLayout>(R.id.llRedToolbarClose).visibility = View.GONE
    }

    /**
     * Hides just the catalog, search-right and scan shortcuts of the white toolbar. Stores, card
     * and cart keep whatever visibility the layout gives them.
     */
    fun configWhiteButtons(){
        findViewById<LinearLayout>(R.id.llWhiteToolbarCatalog).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llWhiteToolbarSearchRight).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llWhiteToolbarScan).visibility = View.GONE
    }

    /**
     * White home mode: a grey arrow on white, with the white content and the search bar shown and
     * the red content and close button hidden. It also hides fake_status_bar and the scanner,
     * which neither red mode touches.
     */
    fun homeToolbar() {
        drawerToggle?.drawerArrowDrawable?.setColor(ContextCompat.getColor(this, R.color.colorGreyStrong))
        findViewById<Toolbar>(R.id.mainActivityToolbar).setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
        findViewById<RelativeLayout>(R.id.mainActivityToolbarRedContent).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mainActivityToolbarWhiteContent).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.mainActivitySearch).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llRedToolbarClose).visibility = View.GONE
        configWhiteButtons()
        findViewById<View>(R.id.fake_status_bar).visibility = View.GONE
        scanner?.visibility = View.GONE
    }

    private fun initNbClickAfterDelay() {
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 1000)
    }

    /**
     * Refreshes the title after a pop, but only when the back stack is non-empty. When the
     * fragment list is longer than the entry count it takes the fragment at index
     * backStackEntryCount (2 entries and 4 fragments gives index 2); otherwise it takes the last
     * fragment. Only MainActivityBaseFragment instances get initTitle.
     */
    private fun updateTitle() {
        val fm = supportFragmentManager

        if (fm.backStackEntryCount > 0) {
            val fragmentToTitle = if (fm.fragments.size > fm.backStackEntryCount)
                fm.fragments[fm.backStackEntryCount]
            else
                fm.fragments.last()

            (fragmentToTitle as? MainActivityBaseFragment)?.initTitle()
        }
    }

    /**
     * Order matters here: the layout and the support action bar must exist before the toolbar
     * lookups, the drawer toggle, and the direct onTaoContextChanged call that writes into
     * tvSearch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        setSupportActionBar(findViewById(R.id.mainActivityToolbar))

        // Sets the search label once at creation. EventBus only delivers later changes after
        // onStart has registered this activity.
        onTaoContextChanged(TaoContextChangedEvent(true))

        // Publishes this activity through the companion. From here on, context, showDelestage and
        // hideDelestage act on it.
        instance = this

        ReviewsManager.init(this)

        val actionBar = supportActionBar

        actionBar?.setDisplayShowHomeEnabled(true);

        actionBar?.setDisplayHomeAsUpEnabled(true);

        actionBar?.setDisplayShowTitleEnabled(false);

        // An anonymous subclass with no overrides. Passing the toolbar makes the toggle draw the
        // hamburger/arrow as that toolbar's navigation icon.
        drawerToggle = object : ActionBarDrawerToggle(
            this,
            findViewById(R.id.mainActivityDrawerLayout),
            findViewById(R.id.mainActivityToolbar),
            R.string.drawer_open,
            R.string.drawer_close
        ) {}

        drawerToggle?.setDrawerSlideAnimationEnabled(true)

        val drawerMenu = findViewById<DrawerLayout>(R.id.mainActivityDrawerLayout)

        // Needed so the icon follows drawer slides. The cast only unwraps the nullable field that
        // was just assigned.
        drawerMenu.addDrawerListener(drawerToggle as ActionBarDrawerToggle)


        findViewById<AppCompatImageView>(R.id.ivToolbarRedContentImage).visibility = View.GONE

        //Change logo for Spanish country
        if(AppPrefs.currentCountry != null){

            // The guard checks currentCountry but force-unwraps currentLang, so a stored country
            // is taken to imply a stored language.
            val language = AppPrefs.currentLang!!

            if(language.languageType() == TAOLanguageType.SPANISH) {

                findViewById<AppCompatImageView>(R.id.mainActivityToolbarWhiteContentImage).setImageResource(R.drawable.spanish_kids_icon)
            }
        }

        supportFragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)

        // This one icon drives two behaviours: it goes back when something can pop, and opens the
        // drawer otherwise (see handleToolbarButton).
        findViewById<Toolbar>(R.id.mainActivityToolbar)?.let {

            it.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    handleToolbarButton()
                }
            })
        }

        // #region Listeners

        val onLinearLayoutStoreClickListener = View.OnClickListener { NavigationManager.goToStores(supportFragmentManager) }
        // Opens the no-card screen when no card is stored, or when a user is logged in and the
        // card's lastUpdate is more than 6 hours old. For example, a card updated 7 hours ago
        // opens no-card when userV2 is set, but still opens the card detail when no user is set.
        val onLinearLayoutCardClickListener = View.OnClickListener {
            val fidelityCard = AppPrefs.fidelityCard

            if (fidelityCard == null || (AppPrefs.userV2 != null && (System.currentTimeMillis() - fidelityCard.lastUpdate) > TimeUnit.HOURS.toMillis(6)))
                NavigationManager.goToCardNoCard(supportFragmentManager)
            else
                NavigationManager.goToCardDetail(supportFragmentManager)
        }
        // Builds the cart address from the current language's domainName followed by /cart, then
        // opens it in the account webview under the cart title and screen name.
        val onLinearLayoutCartClickListener = View.OnClickListener {
            val url = String.format("${AppPrefs.currentLang?.domainName}/cart")
            NavigationManager.goToAccountWebview(supportFragmentManager, R.string.menu_cart_string, url, getString(R.string.screen_cart))
        }
        val onLinearLayoutSearchClickListener = View.OnClickListener { NavigationManager.goToSearchProduct(supportFragmentManager, false) }

        val onLinearLayoutScanClickListener = View.OnClickListener { NavigationManager.goToScanProduct(supportFragmentManager) }
        val onLinearLayoutCatalogClickListener = View.OnClickListener { NavigationManager.goToCatalog(supportFragmentManager) }

        // The red and white shortcuts share the same navigation listeners. The stores, card and
        // cart clicks first send an analytics event; the label says which icon was used, and the
        // category says which toolbar it came from.
        findViewById<LinearLayout>(R.id.llRedToolbarStores).setOnClickListener {
            AnalyticsManager.trackEvent(getString(R.string.category_header), getString(R.string.action_clic_picto), "Magasins")
            onLinearLayoutStoreClickListener.onClick(null)
        }
        findViewById<LinearLayout>(R.id.llRedToolbarCard).setOnClickListener {
            AnalyticsManager.trackEvent(getString(R.string.category_header), getString(R.string.action_clic_picto), "Ma carte")
            onLinearLayoutCardClickListener.onClick(null)
        }
        findViewById<LinearLayout>(R.id.llRedToolbarCart).setOnClickListener {
            AnalyticsManager.trackEvent(getString(R.string.category_header), getString(R.string.action_clic_picto), "Panier")
            onLinearLayoutCartClickListener.onClick(null)
        }
        findViewById<LinearLayout>(R.id.llRedToolbarSearchRight).setOnClickListener(onLinearLayoutSearchClickListener)
        findViewById<LinearLayout>(R.id.llRedToolbarScan).setOnClickListener(onLinearLayoutScanClickListener)
        findViewById<LinearLayout>(R.id.llRedToolbarCatalog).setOnClickListener(onLinearLayoutCatalogClickListener)
        findViewById<AppCompatImageButton>(R.id.ibRedToolbarSearch).setOnClickListener(onLinearLayoutSearchClickListener)
        findViewById<LinearLayout>(R.id.llWhiteToolbarStores).setOnClickListener {
            AnalyticsManager.trackEvent(getString(R.string.category_home), getString(R.string.action_clic_picto), "Magasins")
            onLinearLayoutStoreClickListener.onClick(null)
        }
        findViewById<LinearLayout>(R.id.llWhiteToolbarCard).setOnClickListener {
            AnalyticsManager.trackEvent(getString(R.string.category_header), getString(R.string.action_clic_picto), "Ma carte")
            onLinearLayoutCardClickListener.onClick(null)
        }
        findViewById<LinearLayout>(R.id.llWhiteToolbarCart).setOnClickListener {
            AnalyticsManager.trackEvent(getString(R.string.category_home), getString(R.string.action_clic_picto), "Panier")
            onLinearLayoutCartClickListener.onClick(null)
        }
        findViewById<LinearLayout>(R.id.llWhiteToolbarSearchRight).setOnClickListener(onLinearLayoutSearchClickListener)
        findViewById<LinearLayout>(R.id.llWhiteToolbarScan).setOnClickListener(onLinearLayoutScanClickListener)
        findViewById<LinearLayout>(R.id.llWhiteToolbarCatalog).setOnClickListener(onLinearLayoutCatalogClickListener)
        findViewById<LinearLayout>(R.id.mainActivitySearch).setOnClickListener(onLinearLayoutSearchClickListener)

        // #endregion Listeners

        // Initialize the SDK

        PrivacyHelper.startSDK(this, true)

        //region Message Center
        SMManager.getInstance().observerManager.observeInAppMessages(this, InAppMessagesObserver)

        // Each SDK observer gets this activity as its owner, alongside the in-app message observer
        // registered just above.
        SMManager.getInstance().observerManager.observeInAppContents(
            this,
            InAppContentsObserver
        )
        SMManager.getInstance().observerManager.observeDisplayedMessage(
            this,
            NotificationDisplayObserver
        )
        SMManager.getInstance().observerManager.observeToken(this, TokenObserver)
        SMManager.getInstance().observerManager.observeClickedButton(this, ClickedButtonObserver)



        // Relaunches only deep links whose scheme equals the app scheme, compared
        // case-insensitively; null data and other schemes are ignored. Assigning intent replaces
        // the activity's own intent before starting it. onResume reads that intent and routes its
        // data when the activity resumes. Nothing is launched while the activity is finishing.
        SMManager.getInstance().observerManager.observeEvent(this, object : Observer<SMEvent> {
            override fun onChanged(event: SMEvent?) {
                val eventUri = event?.data?.get(SMEvent.DEEPLINK)
                if (eventUri != null) {
                    AppLog.debug("SM_SDK = Event = $eventUri")
                    val data = Uri.parse(eventUri)
                    if (data.scheme.equals(getString(R.string.urlscheme_app), true)) {
                        if (!isFinishing) {
                            intent = Intent(Intent.ACTION_VIEW)
                            intent.data = data
                            startActivity(intent)
                        }
                    }
                }
            }
        })
        //endregion Message Center

        //Melvarel send version to app parameters
        MelvarelUtils.notifyAppVersion()

        // Only the p1 flavor has a branch, and all it does is log.
        when (BuildConfig.FLAVOR) {
            "p1" -> {
                Log.d("MYTAO_FLAVOR", "FLAVOR: p1")
            }
        }
    }



    fun handleAction(dialog: DialogInterface?, actionUrl: String?) {
        if (actionUrl == null || actionUrl.isEmpty()) {
            dialog?.dismiss()
        } else if (actionUrl.startsWith("http") || actionUrl.startsWith("market://")) {
            startActivity(
                Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse(
                        actionUrl
                    )
                )
            )
            finish()
        }
    }

    /**
     * Runs after restoration so the icon matches the drawer's actual open or closed state.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle?.syncState()
    }

    /**
     * Paired with onStop, which undoes both registrations, so both must be redone on every start.
     * The SDK is handed the current intent so it can display a message carried by it.
     */
    override fun onStart() {
        super.onStart()
        gcmReceiver = SMForegroundGcmBroadcastReceiver(this)
        registerReceiver(gcmReceiver, gcmReceiver.intentFilter)
        SMManager.getInstance().checkAndDisplayMessage(intent, this)
        EventBus.getDefault().register(this);
    }

    /**
     * A pending re-login takes priority. The flag is cleared before the dialog is built, so the
     * dialog shows once. The deep link is skipped on that resume but keeps its data, so it is
     * routed on a later resume.
     */
    override fun onResume() {
        super.onResume()

        NotificationCenterHelper.updateUnreadBadgeCount()

        // Autoselect scanner
        scanner?.requestFocus()

        if (AppPrefs.askForReLogin) {
            AppPrefs.askForReLogin = false
            val builder = AlertDialog.Builder(this)

            builder
                .setMessage(R.string.oauth_error_credentials_modified)
                .setPositiveButton(android.R.string.ok
                ) { _, _ ->
                    NavigationManager.goToAccount(supportFragmentManager, null)
                }

            builder.create().show()
        } else {
            // handleDeeplink clears the intent's data once it has routed a link, so the same link
            // does not replay on the next resume.
            if (intent != null && intent.data != null) {

                handleDeeplink(intent)
            }
        }
    }

    /**
     * Also drops any pending counter reset so the runnable cannot fire after the activity stops.
     */
    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(runnable)
        EventBus.getDefault().unregister(this)
        unregisterReceiver(gcmReceiver)
    }

    /**
     * Purges and cancels the companion's delestage timer, then nulls it, so the next showDelestage
     * creates a fresh one.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (delestageTimer != null) {
            delestageTimer?.purge()
            delestageTimer?.cancel()
            delestageTimer = null
        }

    }

    /**
     * setIntent lets onResume, which runs after onNewIntent, see and route a deep link carried by
     * the new intent. Notification-opening checks happen before the swap.
     */
    override fun onNewIntent(intent: Intent?) {
        if (intent != null) {
            NotificationCenterHelper.checkIfIntentIsNotificationOpening(intent)
            setIntent(intent)
        }
        super.onNewIntent(intent)
    }

    /**
     * Routes app-scheme links by host, testing contains against resource keys in this fixed order:
     * homepage, login, account, store locator, catalog, product list, product, new life, basket. A
     * host that matches two keys takes the earlier branch. Links with any other scheme skip
     * routing but still get their data cleared at the end. An empty or unrecognised host returns
     * early and leaves the data in place.
     */
    private fun handleDeeplink(passedIntent: Intent) {
        val data = passedIntent.data

        if (data?.scheme.equals(getString(R.string.urlscheme_app), true)) {
            //get parameters from URL
            val host = data?.host?.toLowerCase()
            val lowerCasePath = data?.path!!.toLowerCase()

            if (host.isNullOrEmpty()) return

            if (host.contains(getString(R.string.deeplink_homepage))) {
                NavigationManager.goToHome(supportFragmentManager)
            }

            else if (host.contains(getString(R.string.deeplink_login))) {
                //check if it is a deeplink Object
                var objectPage: Uri? = null

                data?.pathSegments?.let { path ->
                    if (!path.isNullOrEmpty()) {
                        if (path[0].toLowerCase() == getString(R.string.deeplink_newlife) || path[0].toLowerCase() == getString(R.string.deeplink_redirect_to_basket))
                            objectPage =
                                Uri.parse("${data?.scheme}:/${data?.path!!.toLowerCase()}")

                    }
                }

                // Counts as logged out only when the stored login email is empty and there is also
                // no OAuth access token. Either one alone opens the account detail instead.
                if (AppPrefs.loginEmail
                        .isEmpty() && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null
                ) {
                    NavigationManager.goToAccount(
                        supportFragmentManager,
                        objectPage
                    ) //deeplink Object redirect to the object view
                } else {
                    NavigationManager.goToAccountDetail(
                        supportFragmentManager,
                        objectPage,
                        false,
                        false
                    )
                }
            }

            else if (host.contains(getString(R.string.deeplink_account))) {

                var objectPageAccount: Uri? = null

                // Same as the login branch, except that only the new-life segment produces an
                // object page.
                data?.pathSegments?.let { path ->


                    if (!path.isNullOrEmpty()) {
                        if (path[0]?.toLowerCase() == getString(R.string.deeplink_newlife)) {
                            objectPageAccount =
                                Uri.parse("${data?.scheme}:/${data?.path?.toLowerCase()}")
                        }
                    }
                }

                if (AppPrefs.loginEmail
                        .isEmpty() && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null
                ) {
                    NavigationManager.goToAccount(
                        supportFragmentManager,
                        objectPageAccount
                    )                 //deeplink Object redirect to the object view
                } else {
                    NavigationManager.goToAccountDetail(
                        supportFragmentManager,
                        objectPageAccount,
                        false,
                        false
                    )
                }
            }

            else if (host.contains(getString(R.string.deeplink_storelocator))) {
                NavigationManager.goToStores(supportFragmentManager)
            }

            else if (host.contains(getString(R.string.deeplink_catalog))) {

                // An empty segment list opens the catalog root. Its early return skips the common
                // exit, so it clears the data itself.
                val pathSegments = data?.pathSegments

                //Go to catalog root
                if (pathSegments != null && pathSegments.isEmpty()) {
                    NavigationManager.goToCatalog(supportFragmentManager)

                    passedIntent.data = null
                    setIntent(passedIntent)

                    return
                }

                val categoryName = data?.pathSegments!![0]

                // Asynchronous: the common exit clears the intent data before this result arrives.
                // On success the shared cache is overwritten and every model is checked. A
                // case-insensitive code match opens that category. Otherwise the first segment is
                // looked up as a facet among the model's values: a facet without sub-values opens
                // a product list, and one with sub-values opens the model's category filtered by
                // it. Each matching model triggers its own navigation, and errors are ignored.
                CatalogManager.getMainCategories()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { result ->
                                    categories = result.categories

                                    categories?.let {

                                        for (model in it) {
                                            if (model.code.equals(categoryName, true)) {
                                                NavigationManager.goToCategory(
                                                    supportFragmentManager,
                                                    CategoryDTO(Companion.context!!, model)
                                                )
                                            } else {
                                                val facet =
                                                    NavigationManager.findFacetWithCode(
                                                        categoryName,
                                                        model.possibleValues
                                                    )
                                                if (facet != null) {
                                                    if (facet.possibleValues.isNullOrEmpty()) {
                                                        NavigationManager.goToProductList(
                                                            supportFragmentManager,
                                                            null,
                                                            FacetValueDTO(Companion.context!!, facet)
                                                        )
                                                    } else {
                                                        NavigationManager.goToCategory(
                                                            supportFragmentManager,
                                                            model,
                                                            FacetValueDTO(Companion.context!!, facet)
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }, { error ->

                        }
                        )
            }

            else if (host.contains(getString(R.string.deeplink_productlist))) {

                // Unlike the catalog branch, a found facet always opens a product list whatever
                // its sub-values, and an empty path falls through to the common exit.
                if (data?.pathSegments!!.isEmpty()) {
                    NavigationManager.goToCatalog(supportFragmentManager)
                } else {
                    val categoryName = data?.pathSegments?.get(0)

                    CatalogManager.getMainCategories()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { result ->

                                        categories = result.categories

                                        categories?.let {

                                            for (model in it) {
                                                if (model.code.equals(categoryName, true)) {
                                                    NavigationManager.goToCategory(
                                                        supportFragmentManager,
                                                        CategoryDTO(Companion.context!!, model)
                                                    )
                                                } else {
                                                    val facet =
                                                        NavigationManager.findFacetWithCode(
                                                            categoryName!!,
                                                            model.possibleValues
                                                        )
                                                    if (facet != null) {
                                                        NavigationManager.goToProductList(
                                                            supportFragmentManager,
                                                            null,
                                                            FacetValueDTO(Companion.context!!, facet)
                                                        )
                                                    }
                                                }
                                            }

                                        }
                                    }, { error ->

                            }
                            )
                }

            }
            else if (host.contains(getString(R.string.deeplink_product))) {
                // Runs only while the companion instance is set. The first path segment is the
                // search term. Results go to DeeplinkResponseConsumer together with the original
                // URI, and failures are logged and shown as a toast.
                context?.let { ctx ->

                    val pathSegments = data?.pathSegments

                    // With no segment there is nothing to search, so the user is told and the data
                    // is cleared here, because the return skips the common exit.
                    if (pathSegments != null && pathSegments.isEmpty()) {
                        Toast.makeText(
                            baseContext, getString(R.string.product_search_not_found_string),
                            Toast.LENGTH_LONG
                        ).show()

                        passedIntent.data = null
                        setIntent(passedIntent)

                        return
                    }

                    val searchTerm = data?.pathSegments?.get(0)

                    SearchManager.getSearchProducts(searchTerm!!)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    DeeplinkResponseConsumer(ctx, this, data),
                                    Consumer {
                                        AppLog.error(it.localizedMessage)
                                        Toast.makeText(
                                            baseContext, getString(R.string.web_service_error),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                            )
                }
            }
            //Display and handle the new life object
            else if (host.contains(getString(R.string.deeplink_newlife))) {
                // With no path segments it opens the new-life screen without a path. Otherwise it
                // passes the path, dropping the leading slash when the remote-config new-life URL
                // ends with one. For example, with a base ending in '/', the path '/42' is passed
                // as '42'.
                context?.let { context ->
                    if (data != null && data.pathSegments!!.isEmpty()) {
                        NavigationManager.goToNewLife(context)
                    } else {
                        var url: String = data?.path ?: ""
                        if(!TaoRemoteConfigManager.getNewLifeUrl().isNullOrEmpty() &&
                            TaoRemoteConfigManager.getNewLifeUrl()!![TaoRemoteConfigManager.getNewLifeUrl()!!.lastIndex].toString() == SLASH &&
                            url[0].toString() == SLASH){

                            url = url.substring(1)

                        }
                        NavigationManager.goToNewLife(context, url)
                    }
                }
            }

            else if (host.contains(getString(R.string.deeplink_redirect_to_basket))) {
                // Opens the same cart webview as the toolbar cart button.
                context?.let {
                    val url = String.format("${AppPrefs.currentLang?.domainName}/cart")
                    NavigationManager.goToAccountWebview(supportFragmentManager, R.string.menu_cart_string, url, getString(R.string.screen_cart))
                }
            }

            else {
                // Unknown host: returning here skips the clearing, so the data stays on the
                // intent.
                return
            }
        }

        // Common exit: storing the intent back with null data stops onResume from routing this
        // link again.
        passedIntent.data = null
        setIntent(passedIntent)
    }

    /**
     * Hides the keyboard first. It goes back when the back stack allows it and the menu icon is
     * not forced. Otherwise it refreshes the drawer's MenuFragment list and opens the drawer; the
     * hard cast requires the drawer container to hold a MenuFragment.
     */
    private fun handleToolbarButton() {
        AppUtils.hideKeyboard(this)
        if (AppUtils.isBackStackEnable(supportFragmentManager) && !menuIconForced) {
            onBackPressed()
        } else {
            (supportFragmentManager.findFragmentById(R.id.mainActivityContainerDrawer) as MenuFragment).menuAdapter.notifyDataSetChanged()
            findViewById<DrawerLayout>(R.id.mainActivityDrawerLayout).openDrawer(GravityCompat.START)
        }
    }

    /**
     * Driven by back-stack changes. Unlike the public overload, it leaves menuIconForced
     * unchanged.
     */
    private fun refreshToolbarButton() {
        val backstackEnable = AppUtils.isBackStackEnable(supportFragmentManager)

        syncActionBarArrowState(backstackEnable)
        syncDrawerLayoutState(backstackEnable)
    }

    /**
     * For fragments that choose the icon themselves. Passing false shows the hamburger and unlocks
     * the drawer even when a back stack exists, and handleToolbarButton then opens the drawer
     * instead of going back.
     */
    fun refreshToolbarButton(backstackEnable: Boolean) {
        menuIconForced = !backstackEnable

        syncActionBarArrowState(backstackEnable)
        syncDrawerLayoutState(backstackEnable)
    }

    /**
     * Posted to the drawer layout so it runs on a later main-thread pass. It animates the
     * drawable's progress from its current value to 1 (arrow) or 0 (hamburger), then calls
     * syncState.
     */
    private fun syncActionBarArrowState(backStackEnable: Boolean) {
        findViewById<DrawerLayout>(R.id.mainActivityDrawerLayout).post(object : Runnable {
            override fun run() {
                if (backStackEnable) {
                    ObjectAnimator.ofFloat(drawerToggle?.drawerArrowDrawable, "progress", 1.0f).start()
                } else {
                    ObjectAnimator.ofFloat(drawerToggle?.drawerArrowDrawable, "progress", 0.0f).start()
                }
                drawerToggle?.syncState()
            }
        })
    }

    /**
     * Locks the drawer closed whenever back navigation is possible, so a swipe cannot open it over
     * an inner screen; it is unlocked otherwise.
     */
    private fun syncDrawerLayoutState(backStackEnable: Boolean) {
        findViewById<DrawerLayout>(R.id.mainActivityDrawerLayout).setDrawerLockMode(
            if (backStackEnable)
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED
            else
                DrawerLayout.LOCK_MODE_UNLOCKED
        )
    }

    /**
     * An empty container does nothing. A WebViewFragment blocks back unless canCloseWebview
     * returns true. When back goes ahead, a callback URI stored in the fragment's arguments is
     * opened first. Then an open drawer is closed instead of popping, a single back-stack entry
     * finishes the activity rather than leaving an empty container, and otherwise the stack pops
     * and the title is refreshed.
     */
    override fun onBackPressed() {

        val currentFragment = this.supportFragmentManager.findFragmentById(R.id.mainActivityContainer)

        if (currentFragment != null && ((currentFragment is WebViewFragment && currentFragment.canCloseWebview()) || currentFragment !is WebViewFragment)) {
            // arguments.get returns Any?, and the cast below requires the stored value to be a
            // Uri.
            val deepLinkCallback = currentFragment.arguments?.get(BUNDLE_DEEPLINK_CALLBACK)
            if (deepLinkCallback != null)
                startActivity(Intent(Intent.ACTION_VIEW, deepLinkCallback as Uri))

            if (findViewById<DrawerLayout>(R.id.mainActivityDrawerLayout).isDrawerOpen(GravityCompat.START)) {
                findViewById<DrawerLayout>(R.id.mainActivityDrawerLayout).closeDrawer(GravityCompat.START)

            } else {
                if (this.supportFragmentManager.backStackEntryCount == 1) {
                    finish()

                } else {
                    super.onBackPressed()
                    updateTitle()
                }
            }
        }
    }

    // Force the language to view
    override fun attachBaseContext(newBase: Context?) {
        // Runs before onCreate, so this locale governs every resource lookup in the activity. The
        // code comes from the chosen language, or else the device language. An underscore splits
        // it into language and country: 'fr_BE' gives Locale('fr', 'BE') and 'fr' gives
        // Locale('fr'). Any parts after the second are ignored.
        val locale: Locale

        //Check if the user has a language selected, if not the app will use the phone current language
        val langCode = if (AppPrefs.currentLang != null) {
            AppPrefs.currentLang?.code
        } else {
            Locale.getDefault().language
        }

        var langCodeToSplit = (langCode as String).split("_");

        if(langCodeToSplit.size > 1) {
            locale = Locale(langCodeToSplit[0], langCodeToSplit[1])
        }
        else {
            locale = Locale(langCode)

        }

        super.attachBaseContext(LocaleWrapper.wrap(newBase!!, locale))
    }

    /**
     * Delivered on the main thread between onStart and onStop, and also called once directly from
     * onCreate. It only resets the search bar's label text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaoContextChanged(event: TaoContextChangedEvent) {
        findViewById<TextView>(R.id.tvSearch).setText(R.string.product_search_hint_string)
    }

    //#region Progress management

    fun showProgress() {
        // The lookup is nullable, so showProgress and hideProgress do nothing if the layout has no
        // progressBar.
        findViewById<MaterialProgressBar?>(R.id.progressBar)?.run {
            visibility = View.VISIBLE
        }
    }

    fun hideProgress() {
        findViewById<MaterialProgressBar?>(R.id.progressBar)?.run {
            visibility = View.GONE
        }
    }

    //#endregion Progress management

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards every result to the fragment in the main container, whatever the request code.
        // Nothing happens when the container is empty.
        super.onActivityResult(requestCode, resultCode, data)

        supportFragmentManager.findFragmentById(R.id.mainActivityContainer)?.run { onActivityResult(requestCode, resultCode, data) }
    }

    //#region Js interface

    fun showErrorDialog() {
        // Shows a short toast rather than a dialog, after logging a failed-scan event with an
        // empty label.
        AnalyticsManager.trackEvent(getString(R.string.category_scan_product), getString(R.string.action_scan_barcode_ko), "")
        Toast.makeText(
            baseContext, getString(R.string.scan_fail_barcode_message_string),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * A path starting with '/' gets the current language's domain prepended, so '/p/123' becomes
     * the domain followed by '/p/123'. Absolute URLs pass through unchanged. It opens with an
     * empty title and no screen name.
     */
    fun goToProductWebview(productUrl: String) {
        var productUrl = productUrl

        if (productUrl.startsWith("/"))
            productUrl = "${AppPrefs.currentLang?.domainName}$productUrl"

        NavigationManager.goToAccountWebview(supportFragmentManager, R.string.empty_string, productUrl, null)
    }

    //#endregion Js interface

    fun requestScannerFocus(){
        // Clears focus first, then makes the scanner focusable in both touch and non-touch mode
        // before requesting focus both ways. It does nothing while scanner is null.
        scanner?.apply {
            clearFocus()
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocusFromTouch()
            requestFocus()
        }
    }

    // Hide the keyboard when the focused view is not the scanner
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // On every touch, if a view other than the scanner has focus, the soft keyboard is hidden.
        // When scanner is null its id compares as null, so the keyboard always hides. The touch is
        // then dispatched normally.
        if (currentFocus != null) {
            if (currentFocus?.id != scanner?.id) {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    currentFocus?.windowToken,
                    0
                )
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        /**
         * The private setter means only this class assigns it, and it does so in onCreate.
         * Companion helpers therefore act on the most recently created activity.
         */
        var instance: MainActivity? = null
            private set

        /**
         * Simply the instance. It is null before any onCreate, which makes the product, new-life
         * and basket deep-link branches do nothing.
         */
        val context: Context?
            get() = instance

        //#region Scan activity
        val REQUEST_CODE_GALLERY = 121
        val REQUEST_CODE_TAKE_PHOTO = 122
        val REQUEST_CODE_ADD_TEXT = 123

        /**
         * Fragment argument key that onBackPressed reads; the value stored under it must be a Uri.
         */
        val BUNDLE_DEEPLINK_CALLBACK = "BUNDLE_DEEPLINK_CALLBACK"

        /**
         * Used by the new-life deep link to avoid joining a base URL that ends in a slash to a
         * path that starts with one.
         */
        val SLASH = "/"
        //#endregion Scan activity

        private var categoriesTimer: Timer? = null

        /**
         * The first call creates a non-daemon Timer that runs refreshNavigation immediately and
         * then every 30 minutes (1,800,000 ms). Later calls only log, because only this method
         * assigns categoriesTimer. The returned intent targets this activity and carries no
         * extras.
         */
        fun newIntent(context: Context): Intent {
            if (categoriesTimer != null) {
                AppLog.debug("CATEGORIES - Timer already exists")
            } else {
                categoriesTimer = Timer("CACHE NAVIGATION REFRESH", false).apply {
                    scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            AppLog.debug("CATEGORIES - Refresh cache navigation...")
                            refreshNavigation()
                        }
                    }, 0, TimeUnit.MINUTES.toMillis(30))
                }
            }

            return Intent(context, MainActivity::class.java)
        }

        /**
         * Shared category cache. The catalog and product-list deep-link handlers overwrite it
         * whenever their fetch succeeds.
         */
        var categories: ArrayList<CategoryModel>? = null

        /**
         * Results and errors are observed on the main thread and handed to CategoriesConsumer and
         * NavigationErrorConsumer. When newIntent's timer calls this, the call starts on the timer
         * thread.
         */
        fun refreshNavigation() {
            AppLog.debug("CATEGORIES - Reload")

            CatalogManager.getMainCategories()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(CategoriesConsumer, NavigationErrorConsumer)
        }

        //#region Delestage
        private var delestageTimer: Timer? = null

        /**
         * Does nothing without an instance. It shows the non-cancelable DelestageFragment only if
         * none with its tag exists, the activity is not finishing, and state has not been saved,
         * which avoids duplicates and showing after onSaveInstanceState. It then starts a timer,
         * once, that runs DelestageTimerTask every 10 s after a 10 s delay, even when the dialog
         * was not shown.
         */
        fun showDelestage() {
            instance?.run {
                if (supportFragmentManager.findFragmentByTag(DelestageFragment::class.java.simpleName) == null && !isFinishing && !supportFragmentManager.isStateSaved)
                    DelestageFragment.newInstance(true).apply {
                        isCancelable = false
                    }.show(supportFragmentManager, DelestageFragment::class.java.simpleName)

                if (delestageTimer != null) {
                    AppLog.debug("DELESTAGE - Timer already exists")
                } else {
                    AppLog.debug("DELESTAGE - Create Timer")
                    delestageTimer = Timer("DELESTAGE_CHECK", false).apply {
                        scheduleAtFixedRate(DelestageTimerTask(), 10000, 10000)
                    }
                }
            }
        }

        /**
         * Cancels and drops the timer even when there is no instance. If the dialog is present it
         * is dismissed, and the fragment at index backStackEntryCount in the fragment list is
         * reloaded: a WebViewFragment reloads its URL, and a MainActivityBaseFragment reloads its
         * API data.
         */
        fun hideDelestage() {
            if (delestageTimer != null) {
                delestageTimer!!.purge()
                delestageTimer!!.cancel()
                delestageTimer = null
            }

            instance?.run {
                supportFragmentManager.findFragmentByTag(DelestageFragment::class.java.simpleName)?.apply {
                    AppLog.debug("DELESTAGE --> hide")
                    (this as DelestageFragment).dismiss()

                    this@run.supportFragmentManager.fragments.let {
                        it[this@run.supportFragmentManager.backStackEntryCount].run {
                            (this as? WebViewFragment)?.reloadUrl()
                            (this as? MainActivityBaseFragment)?.loadApiData()
                        }
                    }
                }

            }
        } //#endregion Delestage
    }
}
