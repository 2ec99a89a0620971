/*
 * Robolectric tests open MainActivity on its home web view and check how the web screens load
 * pages, which headers and cookies they send, how their WebViewClient routes links, and how HTTP
 * errors and token refreshes are handled. Each test calls startOnHome first, which sets
 * controller, main and domain; tearDown calls NavigationManager.hideDelestage and then destroys
 * the activity. logIn saves a token and user in AppPrefs before a screen is opened, so later loads
 * can carry an Authorization header. Client callbacks are called directly on the client taken from
 * the web view's shadow, and the results are read back as the shadow's last loaded URL and
 * headers.
 */
package com.draratra.mytao.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.fragment.app.Fragment;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.catalog.model.FacetValueModel;
import com.draratra.mytao.data.api.oauth.OAuthManager;
import com.draratra.mytao.data.api.oauth.model.OAuthTokenModel;
import com.draratra.mytao.data.api.user.UserManager;
import com.draratra.mytao.data.api.user.model.CookieModel;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.delestage.DelestageFragment;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.account.AccountDetailFragment;
import com.draratra.mytao.ui.main.account.AccountWebviewFragment;
import com.draratra.mytao.ui.main.catalog.CatalogFragment;
import com.draratra.mytao.ui.main.catalog.products.ProductListFragment;
import com.draratra.mytao.ui.main.home.HomeWebViewFragment;
import com.draratra.mytao.ui.webview.GenericWebViewFragment;
import com.draratra.mytao.utils.Constants;
import com.draratra.mytao.utils.NavigationManager;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Web view screens (cart, account page, home) with their headers, cookies, CSS and link routing. */
@RunWith(RobolectricTestRunner.class)
public class WebViewScreensTest {
    /**
     * Set by startOnHome; tearDown skips the lifecycle calls when it is still null.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Base URL of the returning user's site; every same-site URL below is built from it.
     */
    private String domain;

    @After
    public void tearDown() {
        // hideDelestage runs first, while the activity still exists.
        NavigationManager.INSTANCE.hideDelestage();
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Countries and the French language as the splash and tutorial store them, consent given, main screen on home. */
    private HomeWebViewFragment startOnHome() {
        domain = StandIn.returningUser().getDomainName();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return waitForTop(HomeWebViewFragment.class);
    }

    private OAuthTokenModel logIn() {
        // blockingFirst waits for the first emission of the password login; the token and the user
        // fetched after it are both saved in AppPrefs.
        OAuthTokenModel token = OAuthManager.INSTANCE.postOAuthLoggedInPassword("claire.martin@example.com", "Secret123").blockingFirst();
        AppPrefs.INSTANCE.saveOAuthLoggedInAuthToken(token);
        AppPrefs.INSTANCE.saveUserV2(UserManager.INSTANCE.getUserInfo().blockingFirst());
        return token;
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer);
    }

    private <T extends Fragment> T waitForTop(Class<T> type) {
        // The lambda returns null until the container's fragment is of the requested type;
        // Class.cast then types the result.
        return type.cast(StandIn.waitFor(() -> type.isInstance(top()) ? top() : null));
    }

    private static WebView webView(Fragment f) {
        return f.requireView().findViewById(R.id.webview);
    }

    private static WebViewClient client(Fragment f) {
        // The client is the WebViewClient the fragment set on its web view, read from the
        // Robolectric shadow.
        return shadowOf(webView(f)).getWebViewClient();
    }

    private AccountWebviewFragment openCart() {
        // The cart icon of the white toolbar opens the cart screen.
        main.findViewById(R.id.llWhiteToolbarCart).performClick();
        return waitForTop(AccountWebviewFragment.class);
    }

    @Test
    public void cartLoadsDomainCartWithStoredTokenAndCookies() {
        startOnHome();
        OAuthTokenModel token = logIn();
        // Five cookie strings are saved; the test checks that two of them reach CookieManager for
        // the cart URL.
        AppPrefs.INSTANCE.saveCurrentCookie(new CookieModel("SERVERID=s1", "varnishID=v1",
                "SPRING_SECURITY_REMEMBER_ME_COOKIE=r1", "acceleratorSecureGUID=g1", "JSESSIONID=j1"));
        AccountWebviewFragment cart = openCart();

        // The cart is the domain's /cart page, loaded with a Bearer header carrying the saved
        // access token.
        assertEquals(domain + "/cart", shadowOf(webView(cart)).getLastLoadedUrl());
        assertEquals("Bearer " + token.getAccess_token(), shadowOf(webView(cart)).getLastAdditionalHttpHeaders().get("Authorization"));
        String cookies = CookieManager.getInstance().getCookie(domain + "/cart");
        assertTrue(cookies, cookies.contains("JSESSIONID=j1") && cookies.contains("acceleratorSecureGUID=g1"));
    }

    @Test
    public void cartRefreshesTheTokenOnceItsWebViewLifetimeHasPassed() {
        startOnHome();
        OAuthTokenModel old = logIn();
        // commit() writes synchronously, so the older update time is stored before the cart opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("tao", Context.MODE_PRIVATE).edit() // token saved 2 h ago; lifetime 3600 s
                .putLong(Constants.PREFS.INSTANCE.getOAUTH_LOGGEDIN_REFRESH_LAST_UPDATE(), System.currentTimeMillis() - 7_200_000L).commit();
        AccountWebviewFragment cart = openCart();

        // The header map can be null until a load with headers happens, so the lambda returns null
        // until then.
        String sent = StandIn.waitFor(() -> shadowOf(webView(cart)).getLastAdditionalHttpHeaders() == null ? null
                : shadowOf(webView(cart)).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("Bearer " + AppPrefs.INSTANCE.getGetOAuthLoggedInAuthToken().getAccess_token(), sent);
        // The token sent must be the refreshed one, not the one from logIn.
        assertFalse(sent.endsWith(old.getAccess_token()));
    }

    @Test
    public void cartCloseButtonGoesBackWithoutFinishingTheActivity() {
        startOnHome();
        AccountWebviewFragment cart = openCart();
        // onPageFinished is called by hand because Robolectric's web view loads no pages.
        client(cart).onPageFinished(webView(cart), domain + "/cart");
        main.findViewById(R.id.llRedToolbarClose).performClick();

        assertNotNull(waitForTop(HomeWebViewFragment.class));
        // Close pops back to home and the activity stays alive.
        assertFalse(main.isFinishing());
    }

    @Test
    public void accountPageLoadsWithAppHeadersAndGetsCssOnFinish() throws Exception {
        startOnHome();
        logIn();
        // The account detail screen opens with null and two false flags; its orders button then
        // opens the web page.
        NavigationManager.INSTANCE.goToAccountDetail(main.getSupportFragmentManager(), null, false, false);
        AccountDetailFragment detail = waitForTop(AccountDetailFragment.class);
        StandIn.clickRipple(detail.requireView().findViewById(R.id.mrlAccountOrders));
        AccountWebviewFragment page = waitForTop(AccountWebviewFragment.class);

        String url = domain + "/my-account/orders";
        assertEquals(url, shadowOf(webView(page)).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView(page)).getLastAdditionalHttpHeaders();
        // The headers must mark the request as coming from the mobile app, the User-Agent must
        // contain Mobile, and no UserModel-Agent key may be sent.
        assertEquals("true", headers.get("application_mobile"));
        assertEquals("marchande", headers.get("application_mobile_version"));
        assertTrue(headers.get("User-Agent").contains("Mobile"));
        assertNull(headers.get("UserModel-Agent"));

        // onPageStarted comes before onPageFinished, the order a real load delivers them in.
        client(page).onPageStarted(webView(page), url, null);
        client(page).onPageFinished(webView(page), url);
        byte[] css;
        try (InputStream in = main.getAssets().open("tao_webview.css")) {
            css = in.readAllBytes();
        }
        String script = shadowOf(webView(page)).getLastLoadedUrl();
        // After the page finishes, the last loaded URL is a javascript: script holding the
        // tao_webview.css asset as Base64 without line breaks.
        assertTrue(script, script.startsWith("javascript:") && script.contains(Base64.encodeToString(css, Base64.NO_WRAP)));
    }

    @Test
    public void appSchemeLinkOpensItsNativeScreenAndIsNotLoaded() {
        HomeWebViewFragment home = startOnHome();
        String homeUrl = shadowOf(webView(home)).getLastLoadedUrl();

        // Returning true means the web view does not load the link itself, so the last loaded URL
        // stays the home page.
        assertTrue(client(home).shouldOverrideUrlLoading(webView(home), "mytao://catalog"));
        assertEquals(homeUrl, shadowOf(webView(home)).getLastLoadedUrl());
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("mytao://catalog"), link.getData());
        // The started intent must resolve to MainActivity itself.
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // After newIntent between pause and resume, the catalog screen must come to the top.
        controller.pause().newIntent(link).resume(); // a singleTask activity gets the link as Android hands it over
        assertNotNull(waitForTop(CatalogFragment.class));
    }

    @Test
    public void sameDomainCategoryLinkOpensItsProductList() {
        HomeWebViewFragment home = startOnHome();
        String homeUrl = shadowOf(webView(home)).getLastLoadedUrl();
        // Categories are cleared and navigation refreshed; waitFor returns once getCategories is
        // non-null again, and the first value of the first category is then given a web URL.
        MainActivity.Companion.setCategories(null);
        MainActivity.Companion.refreshNavigation();
        FacetValueModel dresses = StandIn.waitFor(() -> MainActivity.Companion.getCategories()).get(0).getPossibleValues().get(0);
        dresses.setWebUrl("/femme/robes"); // the shop's page for that leaf category

        // A same-domain link matching that category's web URL opens ProductListFragment while the
        // home page stays loaded.
        assertTrue(client(home).shouldOverrideUrlLoading(webView(home), domain + "/femme/robes"));
        assertNotNull(waitForTop(ProductListFragment.class));
        assertEquals(homeUrl, shadowOf(webView(home)).getLastLoadedUrl());
    }

    @Test
    public void changeBaseStoreSwitchesCountryAndLanguage() {
        HomeWebViewFragment home = startOnHome();
        String url = domain + "/changebasestore/BE/nl";
        CookieManager.getInstance().setCookie(url, "JSESSIONID=be1"); // as the page's answer sets it

        // shouldInterceptRequest is called with the URL string; its return value is not used. The
        // path segments BE and nl are the country iso code and language code checked below.
        client(home).shouldInterceptRequest(webView(home), url);

        // The prefs can change later, so the test waits for the language before checking the
        // country and JSESSIONID.
        StandIn.waitFor(() -> "nl".equals(AppPrefs.INSTANCE.getCurrentLang().getCode()));
        assertEquals("BE", AppPrefs.INSTANCE.getCurrentCountry().getIsoCode());
        assertEquals("nl", AppPrefs.INSTANCE.getCurrentLang().getCode());
        assertEquals("JSESSIONID=be1", AppPrefs.INSTANCE.getCurrentCookie().getJSessionId());
    }

    @Test
    public void pageFailingTwiceWith503ShowsTheOutageScreen() {
        HomeWebViewFragment home = startOnHome();
        String url = domain + "/";
        // A main-frame GET request for the home URL; the 503 response built below has no body.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse unavailable = new WebResourceResponse("text/html", "UTF-8", 503, "Service Unavailable", Collections.emptyMap(), null);
        client(home).onPageStarted(webView(home), url, null);

        // After the first 503 and an idle main looper no DelestageFragment is added; the second
        // 503 for the same page must add it.
        client(home).onReceivedHttpError(webView(home), request, unavailable);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(DelestageFragment.class.getSimpleName()));
        client(home).onReceivedHttpError(webView(home), request, unavailable);
        assertNotNull(StandIn.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(DelestageFragment.class.getSimpleName())));
    }

    @Test
    public void linkToAnotherHostIsLoadedWithoutTheUsersToken() {
        HomeWebViewFragment home = startOnHome();
        OAuthTokenModel token = logIn();

        // A same-domain link is loaded by the client itself, with the user's Bearer token.
        assertTrue(client(home).shouldOverrideUrlLoading(webView(home), domain + "/aide"));
        assertEquals("Bearer " + token.getAccess_token(), shadowOf(webView(home)).getLastAdditionalHttpHeaders().get("Authorization"));
        assertTrue(client(home).shouldOverrideUrlLoading(webView(home), "https://help.example.org/faq"));
        assertEquals("https://help.example.org/faq", shadowOf(webView(home)).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView(home)).getLastAdditionalHttpHeaders();
        // For another host the headers must be absent or hold no Authorization key.
        assertTrue(String.valueOf(headers), headers == null || !headers.containsKey("Authorization"));
    }

    @Test
    public void linkCategoryWithAnEncodedPathOpensItsPage() {
        HomeWebViewFragment home = startOnHome();
        MainActivity.Companion.setCategories(null);
        MainActivity.Companion.refreshNavigation();
        FacetValueModel dresses = StandIn.waitFor(() -> MainActivity.Companion.getCategories()).get(0).getPossibleValues().get(0);
        // With categoryType link, the category opens GenericWebViewFragment on its web URL, and
        // the %20 in the path stays encoded in the loaded URL.
        dresses.setCategoryType("link"); // a leaf shown as the shop's page
        dresses.setWebUrl("/femme/robes%20ete");

        assertTrue(client(home).shouldOverrideUrlLoading(webView(home), domain + "/femme/robes%20ete"));
        GenericWebViewFragment page = waitForTop(GenericWebViewFragment.class);
        assertEquals(domain + "/femme/robes%20ete", shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void leavingTheCartDuringItsTokenRefreshDoesNotCrash() throws Exception {
        startOnHome();
        logIn();
        // The same two-hour-old update time as in the refresh test makes opening the cart ask for
        // a new token.
        RuntimeEnvironment.getApplication().getSharedPreferences("tao", Context.MODE_PRIVATE).edit() // token saved 2 h ago; lifetime 3600 s
                .putLong(Constants.PREFS.INSTANCE.getOAUTH_LOGGEDIN_REFRESH_LAST_UPDATE(), System.currentTimeMillis() - 7_200_000L).commit();
        List<Throwable> crashes = StandIn.undelivered(() -> { // what would end the app on a device
            // Requests recorded before this index are ignored, so only the cart's token request is
            // looked for.
            int from = StandIn.server().requests().size();
            main.findViewById(R.id.llWhiteToolbarCart).performClick();
            main.getSupportFragmentManager().executePendingTransactions(); // the cart opens and asks for a new token
            // The main looper is held while StandIn.requested waits for a POST to the OAuth token
            // endpoint, so the answer cannot be handled yet.
            StandIn.whileLooperPaused(() -> StandIn.requested(from, r -> r.startsWith("POST /authorizationserver/oauth/token")));
            NavigationManager.INSTANCE.goToHome(main.getSupportFragmentManager()); // left before the answer is handled
            OAuthManager.INSTANCE.postOAuthLoggedInPassword("claire.martin@example.com", "Secret123").blockingFirst(); // answered after it
            // Idling lets the token answer be handled after the cart has left the screen.
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals(Collections.emptyList(), crashes);
    }
}
