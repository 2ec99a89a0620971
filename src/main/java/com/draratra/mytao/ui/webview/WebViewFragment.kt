/*
 * Hosts a shop WebView whose pages get app-specific headers and restored session cookies, while
 * links that match the app's own catalogue or URL scheme open native screens instead.
 * onViewCreated configures the view, installs TAOBrowser and the two JavaScript bridges, and
 * creates the cookie managers; loadWebView and reloadUrl can only run after that, because
 * initCookieManager uses those managers. Every load goes through initCookieManager and then
 * webviewHeader. TAOBrowser callbacks keep mCurrentUrlLoaded up to date and, once a page finishes,
 * use it to pick the toolbar, capture an OAuth token from the registration page and inject CSS.
 * State shared between callbacks (clearHistory, foundDeeplinkableLinks, mErrorUrlLoaded) is set in
 * one callback and consumed in a later one.
 */
package com.draratra.mytao.ui.webview

import android.Manifest
import android.annotation.TargetApi
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.google.gson.Gson
import com.draratra.mytao.BuildConfig
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.dto.CategoryDTO
import com.draratra.mytao.data.api.catalog.dto.FacetValueDTO
import com.draratra.mytao.data.api.catalog.model.FacetValueModel
import com.draratra.mytao.data.api.oauth.OAuthManager
import com.draratra.mytao.data.api.oauth.model.OAuthTokenModel
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager
import com.draratra.mytao.data.api.user.model.CookieModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivity
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.ui.main.home.HomeWebViewFragment
import com.draratra.mytao.ui.newlife.NewLifeActivity
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.AppUtils
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.Run
import com.draratra.mytao.utils.privacy.PrivacyHelper
import com.draratra.mytao.utils.reviews.ReviewsManager
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.webview_fragment.*

import java.io.File
import java.io.FileInputStream

/**
 * Subclasses only have to name their CSS file. Everything else relies on the webview view from
 * webview_fragment being present, so members touching it must run between onViewCreated and
 * onDestroyView.
 */
abstract class WebViewFragment : MainActivityBaseFragment() {

    /**
     * One-shot flag: changeBaseStore raises it, and the next onPageFinished clears both the flag
     * and the WebView history, so Back cannot return to pages of the previous store.
     */
    private var clearHistory = false
    /**
     * Written by shouldOverrideUrlLoading and onPageStarted. Read by the error callbacks to tell
     * main-frame errors from sub-resource ones, by reloadUrl as the page to reload, and by
     * interceptToken to decide whether the page may hand over a token.
     */
    private var mCurrentUrlLoaded: String? = null
    private var mPreviousUrlLoaded: String? = null
    /**
     * URL that last answered with Constants.TAO_DELESTAGE_STATUS_CODE. A later HTTP error while
     * that URL is still current shows the delestage screen.
     */
    private var mErrorUrlLoaded: String? = null

    /**
     * Filled by MyJavaScriptInterface.processHTML from page input values; reset to null together
     * when the page sends fewer than two parts.
     */
    private var emailRetrieved: String? = null
    private var passwordRetrieved: String? = null

    /**
     * Result of the last handleDeeplinkableWebUrl call. onPageFinished reads it to switch to the
     * home toolbar and then resets it to false.
     */
    private var foundDeeplinkableLinks = false
    /**
     * True only when the ACCOUNT_FROM_CART argument is present and true. It turns on the
     * order-confirmation and back-to-home handling in onPageFinished.
     */
    private var isCart = false
    /**
     * Once set in the cart flow, canCloseWebview stops walking back through history and lets the
     * screen close.
     */
    internal var forceCloseWebView = false

    /**
     * First URL ever passed to loadWebView; later calls leave it unchanged. It is the fallback for
     * reloadUrl and interceptToken when no page URL has been recorded yet.
     */
    private var urlDefault: String? = null

    private lateinit var rxPermissions: RxPermissions
    /**
     * lateinit fields assigned in onViewCreated; calling loadWebView, reloadUrl or onPageFinished
     * before that would throw UninitializedPropertyAccessException.
     */
    private lateinit var cookieManager: CookieManager
    private lateinit var cookieSyncManager: CookieSyncManager
    private lateinit var fManager: FragmentManager

    /**
     * Cache behind webviewHeader: filled completely on first use, afterwards only its
     * Authorization entry is rewritten.
     */
    private val rMapHeader = HashMap<String, String>()

    /**
     * Subscriptions to OAuth refresh calls. Both are disposed in onDestroyView so their callbacks,
     * which use view!!, do not fire after the view is gone.
     */
    private var refreshDisposable: Disposable? = null
    private var interceptDisposable: Disposable? = null

    /**
     * Query fragments of the form "IOSAppAction=<action>", each built by appending to
     * IOSAPPACTION; for example HOME is "IOSAppAction=home".
     */
    object URLSchemeRedirect {
        val IOSAPPACTION = "IOSAppAction"
        val HOME = IOSAPPACTION + "=home"
        val STORELOCATOR = IOSAPPACTION + "=storelocator"
        val ORIGINALSKIDS = IOSAPPACTION + "=originalskids"
        val ORIGINALSKIDS_PRIVATE = IOSAPPACTION + "=originalskids_private"
        val ORIGINALSKIDS_PUBLIC = IOSAPPACTION + "=originalskids_public"
        val ACCOUNT = IOSAPPACTION + "=account"
        val ORDER = IOSAPPACTION + "=order"
        val PERSONALINFORMATIONS = IOSAPPACTION + "=personalinformations"
        val LOYALTYBENEFITS = IOSAPPACTION + "=loyaltybenefits"
        val STOREDEFAULT = IOSAPPACTION + "=storedefault"
        val SIZEGUIDE = IOSAPPACTION + "=sizeguide"
        val RETURNINGGOODS = IOSAPPACTION + "=returninggoods"
        val WISHLIST = IOSAPPACTION + "=wishlist"
        val BASKET = IOSAPPACTION + "=basket"
        val CATALOG = IOSAPPACTION + "=catalog"
        val CATALOG_GIRLS = IOSAPPACTION + "=catalog_girls"
        val CATALOG_GIRLS_SUBSECTION = IOSAPPACTION + "=catalog_girls_subsection"
        val CATALOG_BOYS = IOSAPPACTION + "=catalog_boys"
        val CATALOG_BOYS_SUBSECTION = IOSAPPACTION + "=catalog_boys_subsection"
        val CATALOG_BABYGIRLS = IOSAPPACTION + "=catalog_babygirls"
        val CATALOG_BABYGIRLS_SUBSECTION = IOSAPPACTION + "=catalog_babygirls_subsection"
        val CATALOG_BABYBOYS = IOSAPPACTION + "=catalog_babyboys"
        val CATALOG_BABYBOYS_SUBSECTION = IOSAPPACTION + "=catalog_babyboys_subsection"
        val CATALOG_BABY = IOSAPPACTION + "=catalog_baby"
        val CATALOG_BABY_SUBSECTION = IOSAPPACTION + "=catalog_baby_subsection"
        val CATALOG_SHOES = IOSAPPACTION + "=catalog_shoes"
        val PREFERENCES = IOSAPPACTION + "=preferences"
        val NOTIFICATIONSPREFERENCES = IOSAPPACTION + "=notificationspreferences"
        val CUSTOMERSERVICE = IOSAPPACTION + "=customerservice"
        val LEGACY = IOSAPPACTION + "=legacy"
        val ADICTIZ = IOSAPPACTION + "=adictiz"
        val CONNECT_JPMS = IOSAPPACTION + "=connectJpms"

    }

    /**
     * Name of the CSS file injected after each page load. Returning null falls back to
     * R.string.config_css_filename; injectCSS looks for the name in filesDir first, then in
     * assets.
     */
    abstract fun getCustomCSSFile(): String?
    override fun getLayout(): Int {
        return R.layout.webview_fragment
    }

    /**
     * Configures the WebView before any load: JavaScript must be on for the bridges and CSS
     * injection. The clients and cookie managers set here are what loadWebView depends on.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The locale is applied from AppPrefs before anything is displayed, so strings follow the
        // currently chosen language.
        AppUtils.updateLocale(context!!, AppPrefs.currentLang?.code)
        webview.settings.loadsImagesAutomatically = true
        webview.settings.javaScriptEnabled = true
        if (arguments?.containsKey(Constants.EXTRA.ACCOUNT_FROM_CART) == true) {
            this.isCart = arguments!!.getBoolean(Constants.EXTRA.ACCOUNT_FROM_CART)
        }
        Log.d("TAO_USER_AGENT", webview.settings.userAgentString)
        val userAgent = webview.settings.userAgentString
        // Pages are asked for their mobile layout by adding " Mobile" when the default agent lacks
        // it; an agent already containing "Mobile" is left as is. webviewHeader repeats the same
        // rule for its User-Agent header.
        if (!userAgent.contains("Mobile"))
            webview.settings.userAgentString = "$userAgent Mobile"
        // Exposed to page scripts as window.MYOBJECT and window.INTERCEPT. onPageFinished itself
        // calls window.INTERCEPT.interceptToken on the registration page.
        webview.addJavascriptInterface(MyJavaScriptInterface(), "MYOBJECT")
        webview.addJavascriptInterface(
            OAuthInterceptorJavaScriptInterface(),
            "INTERCEPT"
        )
        webview.webChromeClient = WebChromeClient()
        webview.webViewClient = TAOBrowser()

        cookieManager = CookieManager.getInstance()
        cookieSyncManager = CookieSyncManager.createInstance(activity)
        fManager = fragmentManager!!
    }

    override fun onDestroyView() {
        refreshDisposable?.dispose()
        interceptDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Sends each JavaScript console message to AppLog.debug with its line number and source id,
     * then keeps the default handling.
     */
    private inner class DebugChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            AppLog.debug((consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId()))
            return super.onConsoleMessage(consoleMessage)
        }
    }

    /**
     * Navigation, loading and error callbacks for the fragment's WebView. It reads and writes the
     * fragment's URL state directly, which is why it is an inner class.
     */
    open inner class TAOBrowser : WebViewClient() {
        val fragment get() = this@WebViewFragment

        /**
         * Script that creates a global customSheet once per document, backed by an empty style
         * element in head. The typeof checks make repeated injection a no-op when the head is
         * missing or the sheet already exists.
         */
        private val CREATE_CUSTOM_SHEET =
            "if (typeof(document.head) != 'undefined' && typeof(customSheet) == 'undefined') {" +
                    "var customSheet = " +
                    "(function() {" +
                    "var style = document.createElement(\"style\");" +
                    "style.appendChild(document.createTextNode(\"\"));" +
                    "document.head.appendChild(style);" +
                    "return style.sheet;" +
                    "})();" +
                    "}"

        /**
         * Always returns true, so the WebView never follows a link by itself. Each URL is handled
         * natively as a deep link, handed to another app, or reloaded here through loadUrl so that
         * shop pages carry the app headers. The URL is recorded first, so onPageFinished and the
         * error callbacks compare against it.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            url: String
        ): Boolean {
            AppLog.error("shouldOverrideUrlLoading $url")
            mCurrentUrlLoaded = url
            foundDeeplinkableLinks = handleDeeplinkableWebUrl(url)
            if (!foundDeeplinkableLinks) {
                when {
                    // The check looks for "tel:" anywhere in the URL, not only as the scheme, and
                    // opens the dialer with the number already filled in.
                    url.contains("tel:") -> {
                        val intent = Intent(Intent.ACTION_DIAL)
                        intent.data = Uri.parse(url)
                        view.context.startActivity(intent)
                        return true
                    }
                    // Matched case-insensitively. The progress indicator is shown and the current
                    // load stopped before another app takes the URL; control then falls through to
                    // the final return true.
                    url.toLowerCase().contains("bepgenapp://dotx?transid=") -> {
                        progressSubject.onNext(true)
                        webview.stopLoading()
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        view.context.startActivity(intent)
                    }
                    else -> if (isAdded) {
                        AppLog.debug("shouldOverrideUrlLoading: $url")
                        if (isShopUrl(url)) webview.loadUrl(url, webviewHeader) else webview.loadUrl(url)
                    }
                }
            }
            return true
        }

        /**
         * For requests whose URL contains BuildConfig.SERVER_DOMAIN, ignoring case, the
         * webviewHeader entries are merged into the request's header map before default handling.
         * The result is always the default response.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            val url = request!!.url.toString()
            if (url.contains(BuildConfig.SERVER_DOMAIN, true) || url.contains(
                    BuildConfig.SERVER_DOMAIN,
                    true
                )
            ) {
                request.requestHeaders.putAll(webviewHeader)
            }

            return super.shouldInterceptRequest(view, request)
        }

        /**
         * String-based callback, run on a WebView background thread. "/changebasestore/" URLs
         * trigger changeBaseStore. A last path segment "a.b.zip" gives ext ".zip", because
         * lastIndexOf picks the final dot, and such URLs are opened with ACTION_VIEW while the
         * request still goes to default handling.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            url: String
        ): WebResourceResponse? {
            if (url.contains("/changebasestore/")) {
                changeBaseStore(url)
            }
            val uri = Uri.parse(url)
            val path = uri.lastPathSegment
            if (path != null && path.contains(".")) {
                val i = path.lastIndexOf(".")
                val ext = path.substring(i)
                when (ext) {
                    ".zip" -> {
                        // faire download
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        this@WebViewFragment.startActivity(intent)
                    }
                }
            }
            return super.shouldInterceptRequest(view, url)
        }

        /**
         * Order matters here: the progress indicator is hidden and the view made visible, cookies
         * are saved, the toolbar is chosen, a token is captured on the registration page, history
         * is cleared if a store change asked for it, and CSS is injected last.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progressSubject.onNext(false)
            webview?.run {
                this.visibility = View.VISIBLE
                try {
                    // Cookies of the server domain and of the current language domain are passed
                    // to saveLatestCookie in turn. Any failure here is only printed and does not
                    // stop the rest of the page handling.
                    val cookies = cookieManager.getCookie(BuildConfig.SERVER_DOMAIN)
                    AppPrefs.saveLatestCookie(cookies)
                    val cookies2 = cookieManager.getCookie(AppPrefs.currentLang?.domainName)
                    AppPrefs.saveLatestCookie(cookies2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                when {
                    // Toolbar changes happen only while the fragment is visible inside
                    // MainActivity; other hosts skip this whole block.
                    activity is MainActivity && isVisible ->
                        when {
                            // Cart and checkout pages take priority over every other rule and get
                            // the closing toolbar, with a listener bound to this client.
                            url.contains("/cart") || url.contains("/checkout") -> {
                                closeToolbar(TaoBrowserPageFinishedClickListener(this@TAOBrowser))
                                (activity as MainActivity).refreshToolbarButton(true)
                            }
                            else -> when {
                                // In the cart flow, an order-confirmation URL (any case) lets the
                                // screen close and starts the review request. Reaching exactly the
                                // language domain followed by "/" goes back to the native home
                                // screen.
                                isCart -> {
                                    when {
                                        url.contains("orderconfirmation", true) -> {
                                            forceCloseWebView = true
                                            (activity as MainActivity).refreshToolbarButton(false)
                                            // c'est le moment de faire la demande d'avis
                                            ReviewsManager.launchFlow(activity!!)
                                        }
                                        url == "${AppPrefs.currentLang?.domainName}/" -> {
                                            forceCloseWebView = true
                                            (activity as MainActivity).homeToolbar()
                                            NavigationManager.goToHome(fragmentManager!!)
                                        }
                                    }
                                }
                                else -> if ((this@WebViewFragment is HomeWebViewFragment &&
                                            url == "${AppPrefs.currentLang?.domainName}/") ||
                                    foundDeeplinkableLinks
                                ) {
                                    foundDeeplinkableLinks = false
                                    (activity as MainActivity).homeToolbar()
                                } else {
                                    // Any other page: the home fragment keeps its toolbar without
                                    // the button, while other fragments switch to the red toolbar
                                    // with the button.
                                    if (this@WebViewFragment is HomeWebViewFragment) {
                                        (activity as MainActivity).refreshToolbarButton(false)
                                    } else {
                                        redToolbar()
                                        (activity as MainActivity).refreshToolbarButton(true)
                                    }
                                }
                            }
                        }
                    else -> {
                    }
                }
                // On the registration page the text of the element with id "token" is passed back
                // through the INTERCEPT bridge, where interceptToken parses it.
                if (mCurrentUrlLoaded != null && mCurrentUrlLoaded!!.contains("mobile-application/registered"))
                    webview.loadUrl("javascript:window.INTERCEPT.interceptToken" +
                            "(document.getElementById('token').innerHTML);")
                if (clearHistory) {
                    clearHistory = false
                    webview.clearHistory()
                }
                // Injected after every finished page, because each new document loses the styles
                // added to the previous one.
                injectCSS()
            }
        }

        /**
         * The URL is shifted into mPreviousUrlLoaded before the new one is recorded; when nothing
         * was recorded yet, the stored value is the text "null". Consent is passed to the page
         * before it starts running its scripts.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Called whenever a page starts loading; the progress bar is shown meanwhile
            AppLog.debug("onPageStarted:  $url")
            mPreviousUrlLoaded = mCurrentUrlLoaded.toString()
            mCurrentUrlLoaded = url
            PrivacyHelper.passConsentToWebView(view)
            // Queued through Run.after(2000) to hide the progress indicator even if onPageFinished
            // does not arrive. The callback is queued before the indicator is shown.
            Run.after(2000) {
                progressSubject.onNext(false)
            }
            if (url.contains("/cart")) {
                setTitle(R.string.menu_cart_string)
            }

            progressSubject.onNext(true)
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Only errors for the URL currently being loaded count; sub-resource failures are just
         * logged. A host lookup failure shows the delestage screen, and any other main-frame error
         * hides it.
         */
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView?,
            req: WebResourceRequest?,
            rerr: WebResourceError?
        ) {
            AppLog.error("error ${rerr?.errorCode} : ${rerr?.description}")
            mCurrentUrlLoaded?.let {
                if (it == req?.url.toString()) {
                    if (rerr?.errorCode == ERROR_HOST_LOOKUP) {
                        NavigationManager.showDelestage()
                    } else {
                        NavigationManager.hideDelestage()
                    }
                }
            }
            super.onReceivedError(view, req, rerr)
        }

        /**
         * Only logs; the default WebViewClient handling cancels the load.
         */
        override fun onReceivedSslError(webview: WebView?, err: SslErrorHandler?, sslErr: SslError?) {
            AppLog.error("SSL error")
            super.onReceivedSslError(webview, err, sslErr)
        }

        /**
         * Checks, then records. The first response with TAO_DELESTAGE_STATUS_CODE only stores its
         * URL. The delestage screen appears on a later HTTP error while mCurrentUrlLoaded still
         * equals that stored URL.
         */
        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            AppLog.error("http error ${errorResponse?.statusCode} : ${errorResponse?.reasonPhrase}")
            mCurrentUrlLoaded?.let {
                if (mErrorUrlLoaded == it) {
                    NavigationManager.showDelestage()
                }
            }
            run {
                if (errorResponse?.statusCode == Constants.TAO_DELESTAGE_STATUS_CODE) {
                    mErrorUrlLoaded = request?.url.toString()
                }
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Older error callback, kept for logging only.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            AppLog.error("error $errorCode : $description url $failingUrl")
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * Each rule is inserted at its own position, so rules "a{}" and "b{}" produce
         * insertRule('a{}', 0) then insertRule('b{}', 1). Rules are placed inside single quotes as
         * they are.
         */
        fun injectCssIntoWebView(webView: WebView, vararg cssRules: String) {
            val script = StringBuilder("javascript:").apply {
                append(CREATE_CUSTOM_SHEET)
                append("if (typeof(customSheet) != 'undefined') {")

                cssRules.forEachIndexed { index, s ->
                    append("customSheet.insertRule('")
                        .append(s).append("', ").append(index).append(");")
                }

                append("}")
            }.toString()

            webView.loadUrl(script)
        }

        /**
         * A file in filesDir overrides the bundled asset of the same name. The content is
         * Base64-encoded so that no quote or newline in the CSS can break the JavaScript string,
         * and the page decodes it with atob.
         */
        private fun injectCSS() {
            try {
                // Chain of fallbacks: the subclass name, then the configured resource name, then
                // an empty name when there is no context.
                val cssFileName = getCustomCSSFile() ?: context?.getString(R.string.config_css_filename) ?: ""
                val file = File(context!!.filesDir, cssFileName)

                val buffer: ByteArray
                if (file.exists()) {
                    Log.d("TAO_CSS", "file exist")
                    val stream = FileInputStream(file)
                    // The buffer is sized by available() and filled by a single read call, for
                    // both the file and the asset stream.
                    buffer = ByteArray(stream.available())
                    stream.read(buffer)
                    stream.close()
                } else {
                    Log.d("TAO_CSS", "file not exist")
                    val str = activity?.assets?.open(cssFileName)!!
                    val size = str.available()
                    buffer = ByteArray(size)
                    str.read(buffer)
                    str.close()
                }
                // NO_WRAP keeps the encoded text on one line, as a JavaScript string literal
                // requires.
                val encoded = Base64.encodeToString(buffer, Base64.NO_WRAP)
                val javascript = "javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var style = document.createElement('style');" +
                        "style.type = 'text/css';" +
                        // Tell the browser to BASE64-decode the string into your script
                        "style.innerHTML = window.atob('$encoded');" +
                        "parent.appendChild(style)" +
                        "})()"
                // Any failure, such as a missing asset or a detached fragment, is only printed,
                // and the page is left without the custom style.
                webview.loadUrl(javascript)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Built once and then reused. Later calls only refresh Authorization from the stored OAuth
     * token, so a refreshed token is sent on the next load. A merchant country gets
     * application_mobile_version "marchande", and any other country "non_marchande".
     */
    private val webviewHeader: Map<String, String>
        get() {
            if (rMapHeader.isNotEmpty()) {
                val token = AppPrefs.getOAuthLoggedInAuthToken
                if (token != null) {
                    rMapHeader["Authorization"] = "Bearer ${token.access_token}"
                }
                return rMapHeader
            }
            rMapHeader["Accept"] = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
            rMapHeader["application_mobile"] = "true"
            // Read from the WebView, so the view must exist. "Mobile" is appended the same way as
            // in onViewCreated.
            var userAgent = view!!.findViewById<WebView>(R.id.webview).getSettings().getUserAgentString()
            if (!userAgent.contains("Mobile"))
                userAgent = "$userAgent Mobile"
            rMapHeader["User-Agent"] = userAgent
            val token = AppPrefs.getOAuthLoggedInAuthToken
            if (token != null) {
                rMapHeader["Authorization"] = "Bearer ${token.access_token}"
            }
            // Requires AppPrefs.currentCountry and its isMerchant to be set; a null value throws
            // here.
            if (AppPrefs.currentCountry?.isMerchant!!) {
                rMapHeader["application_mobile_version"] = "marchande"
            } else {
                rMapHeader["application_mobile_version"] = "non_marchande"
            }
            rMapHeader["Accept-Language"] = "fr-FR,en-UK"
            return rMapHeader
        }

    /**
     * Every path ends in initCookieManager followed by loadUrl with webviewHeader. For a logged-in
     * user with an old token, that load waits for a refresh attempt. Example: last refresh at
     * 1000, ttlRefreshTokenWebView 500, so loads go straight through until currentTimeMillis
     * passes 1500.
     */
    fun loadWebView(url: String) {
        if (urlDefault == null) {
            urlDefault = url
        }
        if (AppPrefs.userV2 != null) {
            val token = AppPrefs.getOAuthLoggedInAuthToken
            val ttl =
                AppPrefs.getOAuthLoggedInRefreshLastUpdate + TaoRemoteConfigManager.ttlRefreshTokenWebView
            // A stored refresh timestamp of 0 or 1 counts as never refreshed, so the refresh
            // branch is taken.
            if (AppPrefs.getOAuthLoggedInRefreshLastUpdate > 1 && System.currentTimeMillis() <= ttl) {
                // Both branches do the same thing: the URL loads with the stored cookies and
                // headers.
                if (token != null) {
                    initCookieManager()
                    view!!.findViewById<WebView>(R.id.webview)?.loadUrl(url, webviewHeader)
                } else {
                    initCookieManager()
                    view!!.findViewById<WebView>(R.id.webview)
                        .loadUrl(url, webviewHeader)
                }
            } else {
                // A refresh is attempted only when the stored token has a non-empty refresh_token;
                // otherwise the page loads with whatever headers are available.
                if (token != null && !token.refresh_token.isNullOrEmpty()) {
                    token.refresh_token?.apply {
                        refreshDisposable = OAuthManager.postOAuthLoggedInRefresh(this)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ bearerAccessToken ->
                                Log.d(
                                    WebViewFragment::class.simpleName,
                                    "REFRESH OTK"
                                )
                                // The new token is saved before the load, so webviewHeader writes
                                // its access_token into Authorization.
                                AppPrefs.saveOAuthLoggedInAuthToken(bearerAccessToken)
                                initCookieManager()
                                view!!.findViewById<WebView>(R.id.webview)?.loadUrl(
                                    url,
                                    webviewHeader
                                )
                            }, { _ ->
                                // error handler
                                Log.e(
                                    NewLifeActivity.javaClass.name,
                                    "REFRESH OTK KO"
                                )
                                // When the refresh fails, the page is still loaded, using the
                                // token that was already stored.
                                initCookieManager()
                                view!!.findViewById<WebView>(R.id.webview)?.loadUrl(
                                    url,
                                    webviewHeader
                                )
                            })
                    }
                } else {
                    initCookieManager()
                    view!!.findViewById<WebView>(R.id.webview)
                        ?.loadUrl(url, webviewHeader)
                }
            }
        } else {
            initCookieManager()
            view!!.findViewById<WebView>(R.id.webview)
                .loadUrl(url, webviewHeader)
        }
    }

    /**
     * Runs its body through Run.after(1000). The last recorded URL gets headers only when
     * isShopUrl accepts it. Without a recorded URL it falls back to urlDefault, always with
     * headers. With neither, nothing loads.
     */
    fun reloadUrl() {
        Run.after(1000) {
            mCurrentUrlLoaded?.let {
                initCookieManager()
                if (isShopUrl(it)) view!!.findViewById<WebView>(R.id.webview)?.loadUrl(it, webviewHeader)
                else view!!.findViewById<WebView>(R.id.webview)?.loadUrl(it)
            } ?: run {
                urlDefault?.let {
                    initCookieManager()
                    view!!.findViewById<WebView>(R.id.webview)?.loadUrl(it, webviewHeader)
                }
            }
        }
    }

    /**
     * Bridge exposed as window.MYOBJECT; its methods run on a WebView background thread, not the
     * main thread.
     */
    inner class MyJavaScriptInterface {

        @JavascriptInterface
        fun processHTML(html: String) {
            AppLog.debug("Processing retrieved data from INPUT fields")
            // Input "a;;;b" gives two parts and fills both fields. "a;;;" gives one part, because
            // trailing empty pieces are dropped, and clears both fields.
            val data = html.split(";;;".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (data.size >= 2) {
                emailRetrieved = data[0]
                passwordRetrieved = data[1]
                AppLog.debug("Retrieved email : " + emailRetrieved)
            } else {
                AppLog.debug("Not enough data retrieved : " + data.size)
                emailRetrieved = null
                passwordRetrieved = null
            }
        }
    }

    /**
     * Bridge exposed as window.INTERCEPT. It turns the token text of the registration page into a
     * stored OAuth token.
     */
    inner class OAuthInterceptorJavaScriptInterface {
        val fragment get() = this@WebViewFragment
        @JavascriptInterface
        fun interceptToken(html: String) {
            AppLog.debug("Processing retrieved html for OAUTH WV > APP")
            // Only a page of the shop may hand its token over; the first page is the app's own.
            if (html.length >= 2 && isShopUrl(mCurrentUrlLoaded ?: urlDefault)) {
                // Gson maps the page's JSON text directly onto OAuthTokenModel. On success the
                // token is stored, and its refresh_token is sent at once; the outcome goes to the
                // consumers built around this interface.
                val token = Gson().fromJson<OAuthTokenModel>(html, OAuthTokenModel::class.java)
                if (token != null) {
                    AppPrefs.saveOAuthLoggedInAuthToken(token)
                    interceptDisposable = OAuthManager.postOAuthLoggedInRefresh(token.refresh_token)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(OAuthTokenSuccessConsumer(this), OAuthTokenFailureConsumer(this))
                }
            } else {
                AppLog.debug("Not enough data retrieved")
            }
        }
    }

    /**
     * The last two path segments are read as country then language: a URL ending in "/be/nl" gives
     * country "be" and lang "nl". The app context is updated before the cookies of that URL are
     * re-read, and the history is cleared on the next page finish.
     */
    fun changeBaseStore(url: String) {
        clearHistory = true
        val parts = url.split("/")
        val lang = parts.last()
        val country = parts[parts.size - 2]
        AppLog.error("shouldInterceptRequest $url $country $lang")
        Handler(Looper.getMainLooper()).run {
            AppUtils.updateTaoContext(context!!.applicationContext, country, lang)
        };
        AppLog.error("nouveau base store ${country} ${lang}")
        updateCookies(url)
    }

    /**
     * getCookie returns "name=value" pairs separated by ";". Each trimmed pair is stored whole in
     * the CookieModel field whose constant it contains; the first matching branch wins. Names not
     * listed leave their field untouched. Because the whole pair is kept, initCookieManager can
     * pass it straight back to setCookie.
     */
    fun updateCookies(url: String) {
        val cookies = CookieManager.getInstance().getCookie(url)
        val cookieModel = CookieModel()
        val listCookies = cookies.split(";")
        AppLog.error("Cookies retrieved: ${listCookies.size}")
        listCookies?.forEach {
            when {
                it.contains(Constants.COOKIES.ACCELERATOR_SECURE_GUID) ->
                    cookieModel.acceleratorSecureGUID = it.trim()
                it.contains(Constants.COOKIES.JSESSION_ID) -> cookieModel.jSessionId = it.trim()
                it.contains(Constants.COOKIES.SERVER_ID) -> cookieModel.serverId = it.trim()
                it.contains(Constants.COOKIES.REMEMBER_ME_COOKIE) ->
                    cookieModel.springSecurityRememberMeCookie = it.trim()
                it.contains(Constants.COOKIES.VARNISH_ID) ->
                    cookieModel.varnishID = it.trim()
            }
        }
        AppPrefs.saveCurrentCookie(cookieModel)
        AppLog.error("new cookieModel saved")
    }

    /** A page of the shop (the language's domain or the server's): only these get the app's headers with the user's token. */
    private fun isShopUrl(url: String?): Boolean {
        // Without a language domain no URL counts as a shop page. Hosts are compared ignoring case
        // and scheme, so the http and https forms both match; server URLs must start with
        // BuildConfig.SERVER_DOMAIN.
        val shopHost = AppPrefs.currentLang?.domainName?.let { Uri.parse(it).host } ?: return false
        return url != null && (shopHost.equals(Uri.parse(url).host, true) || url.startsWith(BuildConfig.SERVER_DOMAIN, true))
    }

    /**
     * Back handling: returns false after stepping back in history, and true when there is no
     * history or the cart flow forced closing.
     */
    fun canCloseWebview() : Boolean {
        return if (webview.canGoBack() && !forceCloseWebView) {
            webview.goBack()
            false
        } else true
    }

    /**
     * Writes the saved CookieModel into the WebView cookie store before a load. Each of the five
     * cookies is set for the http and https forms of the language domain and for the server
     * domain. With no saved cookie only setAcceptCookie runs.
     */
    private fun initCookieManager() {
        val currentCookie = AppPrefs.currentCookie
        currentCookie?.let { cookie ->
            if (cookieManager == null) {
                cookieManager = CookieManager.getInstance()
            }
            if (cookieSyncManager == null) {
                cookieSyncManager = CookieSyncManager.createInstance(activity)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webview?.let {
                    cookieManager.setAcceptThirdPartyCookies(it, true)
                }
            }
            // Both variants start from the same domain. A domain starting with "http:" gets an
            // https copy in banoLinkSec, and any other domain gets an http copy in banoLink, so
            // one variable holds each scheme.
            var banoLink = AppPrefs.currentLang?.domainName
            var banoLinkSec = AppPrefs.currentLang?.domainName
            banoLink?.let {
                if (it.startsWith("http:")) {
                    banoLinkSec = it.replace("http:", "https:")
                } else {
                    banoLink = it.replace("https:", "http:")
                }
            }
            AppLog.error("$banoLink  $banoLinkSec")
            cookieManager.setCookie(banoLink, cookie.serverId)
            cookieManager.setCookie(banoLinkSec, cookie.serverId)
            cookieManager.setCookie(BuildConfig.SERVER_DOMAIN, cookie.serverId)
            cookieManager.setCookie(BuildConfig.SERVER_DOMAIN, cookie.serverId)
            cookieManager.setCookie(banoLink, cookie.varnishID)
            cookieManager.setCookie(banoLinkSec, cookie.varnishID)
            cookieManager.setCookie(BuildConfig.SERVER_DOMAIN, cookie.varnishID)
            cookieManager.setCookie(BuildConfig.SERVER_DOMAIN, cookie.varnishID)
            cookieManager.setCookie(banoLink, cookie.springSecurityRememberMeCookie)
            cookieManager.setCookie(banoLinkSec, cookie.springSecurityRememberMeCookie)
            cookieManager.setCookie(BuildConfig.SERVER_DOMAIN, cookie.springSecurityRememberMeCookie)
            cookieManager.setCookie(BuildConfig.SERVER_DOMAIN, cookie.springSecurityRememberMeCookie)
            cookieManager.setCookie(banoLink, cookie.acceleratorSecureGUID)
            cookieManager.setCookie(banoLinkSec, cookie.acceleratorSecureGUID)
            cookieManager.setCookie(BuildConfig.SERVER_DOMAIN, cookie.acceleratorSecureGUID)
            cookieManager.setCookie(BuildConfig.SERVER_DOMAIN, cookie.acceleratorSecureGUID)
            cookieManager.setCookie(banoLink, cookie.jSessionId)
            cookieManager.setCookie(banoLinkSec, cookie.jSessionId)
            cookieManager.setCookie(BuildConfig.SERVER_DOMAIN, cookie.jSessionId)
            cookieManager.setCookie(BuildConfig.SERVER_DOMAIN, cookie.jSessionId)
            // sync() pushes the cookies just set to the WebView's persistent store before the page
            // request uses them.
            cookieSyncManager.sync()
            AppLog.error("CurrentCookies set")
        }
        // Runs whether or not a saved cookie exists, so the WebView accepts the cookies the shop
        // sends back.
        cookieManager.setAcceptCookie(true)
    }

    private fun makeToast(resId: Int, duration: Int) = Toast.makeText(context, resId, duration).show()

    /**
     * Runs only when CALL_PHONE is granted. The number, without "tel:", is copied to the clipboard
     * and a toast is shown before the dialer opens with the original URL.
     */
    private fun askPermissions(phoneNumber: String) {
        rxPermissions.request(Manifest.permission.CALL_PHONE)
            .subscribe { granted ->
                if (granted) {
                    val textToCopy = phoneNumber.replace("tel:", "")
                    val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", textToCopy)
                    clipboard.setPrimaryClip(clip)
                    makeToast(R.string.webfrg_clip, Toast.LENGTH_LONG)

                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(phoneNumber)

                    context?.startActivity(intent)
                }
            }
    }

    /**
     * Returns true when the URL was handled natively and the WebView must not load it. It always
     * returns false when the fragment has no manager or the language has no domain. App-scheme
     * URLs open through ACTION_VIEW, except the login deep link for an already authenticated user,
     * which is swallowed. Same-host URLs are matched against the catalogue.
     */
    private fun handleDeeplinkableWebUrl(url: String) : Boolean {
        fragmentManager?.run {
            AppPrefs.currentLang?.domainName?.let { domain ->
                val banoUrl = Uri.parse(domain)
                val deepLink = Uri.parse(url)
                if (deepLink.scheme.equals(getString(R.string.urlscheme_app), ignoreCase = true)) {
                    if (deepLink.toString().contains(getString(R.string.deeplink_login))
                        && AppPrefs.isUserAuth()
                    ) {
                        Log.e(
                            NewLifeActivity.javaClass.name,
                            "Login redirection while loggedin IN-APP DETECTED. OVERRIDE REDIRECTION"
                        )
                       return true
                    }
                    val intent = Intent(Intent.ACTION_VIEW, deepLink)
                    startActivity(intent)
                    return true
                }
                if (banoUrl.host.equals(deepLink.host, true)) {
                    // The path is whatever remains after removing the domain text: for a URL made
                    // of the domain plus "/women/shoes" it is "/women/shoes".
                    val path = url.replace(domain, "")
                    if (path.contains("/tao-newlife")) {
                        context?.run {
                            NavigationManager.goToNewLife(this)
                        }
                        return true
                    } else {
                        // Categories are checked in order and the first match returns. For each
                        // category, a nested facet is tried before the category's own webUrl. The
                        // destination follows the entry: a "link" type without children opens a
                        // generic web page at domain plus webUrl, an entry without children opens
                        // the product list, and otherwise the category screen opens.
                        MainActivity.categories?.let { categories ->
                            categories.forEach { category ->
                                findFacetWithPath(path, category.possibleValues, null)?.let {
                                    if (it.categoryType.equals("link", true)
                                        && it.possibleValues.isNullOrEmpty()
                                    ) {
                                        it.webUrl?.let { wUrl ->
                                            val pageUrl = AppPrefs.currentLang?.domainName + wUrl
                                            NavigationManager.goToGenericWebViewFragment(
                                                fragmentManager!!,
                                                it.name,
                                                pageUrl
                                            )
                                        }
                                    } else if (it.possibleValues.isNullOrEmpty()) {
                                        NavigationManager.goToProductList(
                                            this,
                                            category,
                                            FacetValueDTO(context!!, it)
                                        )
                                    } else {
                                        NavigationManager.goToCategory(
                                            this,
                                            category,
                                            FacetValueDTO(context!!, it)
                                        )
                                    }
                                    return true
                                }
                                if (category.webUrl.equals(path, true)) {
                                    if (category.categoryType.equals("link", true)
                                        && category.possibleValues.isNullOrEmpty()
                                    ) {
                                        category.webUrl?.let { wUrl ->
                                            val pageUrl = AppPrefs.currentLang?.domainName + wUrl
                                            NavigationManager.goToGenericWebViewFragment(
                                                fragmentManager!!,
                                                category.name,
                                                pageUrl
                                            )
                                        }
                                    } else {
                                        NavigationManager.goToCategory(
                                            this,
                                            CategoryDTO(context!!, category)
                                        )
                                    }
                                    return true
                                }
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Depth-first search of a facet tree, comparing webUrl to the path while ignoring case. Each
     * match overwrites the previous one, so the last match in traversal order wins, and a matching
     * child replaces its matching parent. The current best is carried down through mFacetValue;
     * the result is null when nothing matches.
     */
    private fun findFacetWithPath(
        path: String,
        possibleValues: List<FacetValueModel>?,
        mFacetValue: FacetValueModel?
    ): FacetValueModel? {
        var facetValue = mFacetValue
        possibleValues?.forEach {
            if (it.webUrl.equals(path, true)) {
                facetValue = it
            }
            if (!it.possibleValues.isNullOrEmpty() == true) {
                facetValue = findFacetWithPath(path, it.possibleValues, facetValue)
            }
        }
        return facetValue
    }
}
