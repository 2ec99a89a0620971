/*
 * Robolectric tests of looking up products by camera scan and by typed EAN, and of the wishlist
 * page. scanner opens the scanner screen and waits until its camera view has the fragment as
 * result handler, which is how these tests tell that it listens. scan reproduces what the view
 * does on a decoded frame, and handler reads the view's private field through ReflectionHelpers.
 * Camera tests grant the permission on the shadow application before the main screen opens. The
 * outage test points ScanProductManager at a local HttpServer and restores the base URL, the
 * server flag and the outage screen in its finally blocks.
 */
package com.draratra.mytao.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import com.draratra.mytao.BuildConfig;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.scan.ScanProductManager;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.delestage.DelestageFragment;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.account.AccountWebviewFragment;
import com.draratra.mytao.ui.main.scan.ScanProductFragment;
import com.draratra.mytao.ui.main.scan.ScanProductTutoFragment;
import com.draratra.mytao.ui.main.wishlist.WishlistFragment;
import com.draratra.mytao.utils.NavigationManager;
import com.draratra.mytao.utils.fragment.FragmentHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScanAndWishlistTest {

    private static void tapMenu(MainActivity a, int title) {
        // Taps the menu row whose title is the given string resource.
        Shop.tapRow(a.findViewById(R.id.menuFragmentRV), R.id.menuItemTitle, a.getString(title));
    }

    /** The scanner screen with the camera allowed and started (the app starts it 500 ms after the grant). */
    private static ScanProductFragment scanner(MainActivity a) {
        NavigationManager.INSTANCE.goToScanProduct(a.getSupportFragmentManager());
        ScanProductFragment f = Shop.top(a, ScanProductFragment.class);
        // The handler set to the fragment means the camera has started and results go to this
        // screen.
        Shop.until("camera started", () -> handler(f) == f);
        return f;
    }

    private static Object handler(ScanProductFragment f) {
        // Reads the private result-handler field of the scanner view.
        return ReflectionHelpers.getField(f.requireView().findViewById(R.id.scanProductScanner), "mResultHandler");
    }

    /** What the scanner view does on a decoded frame: drops its handler, stops the preview, hands the result on. */
    private static void scan(ScanProductFragment f, String ean) {
        ZXingScannerView v = f.requireView().findViewById(R.id.scanProductScanner);
        // Clearing the handler first makes the fragment's later re-registration visible as
        // handler(f) == f.
        ReflectionHelpers.setField(v, "mResultHandler", null);
        v.stopCameraPreview();
        f.handleResult(new Result(ean, null, null, BarcodeFormat.EAN_13));
    }

    private static MainActivity openWithCamera() {
        // The CAMERA permission is granted before the main screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Shop.open();
    }

    @Test
    public void firstScanEntryShowsTheTutorialAndTheNextOneTheScanner() {
        MainActivity a = Shop.open();
        tapMenu(a, R.string.menu_scan_product_string);
        Shop.top(a, ScanProductTutoFragment.class).requireView().findViewById(R.id.mrlScanTutoOk).performClick();
        ScanProductFragment first = Shop.top(a, ScanProductFragment.class);
        // Confirming the tutorial records that it has been seen, so the next entry skips it.
        assertTrue(AppPrefs.INSTANCE.getHasSeenScanProductTutorial());

        tapMenu(a, R.string.menu_scan_product_string);
        Shop.until("a new scanner", () -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer);
            // Requires a different instance from the first, so a new scanner screen was added
            // rather than the old one kept.
            return f instanceof ScanProductFragment && f != first && f.getView() != null;
        });
    }

    @Test
    public void unknownEanShowsTheErrorAndAKnownOneOpensTheProductPage() {
        MainActivity a = openWithCamera();
        ScanProductFragment f = scanner(a);

        scan(f, "3761230999999");
        // An unknown EAN shows the failure toast, and the scanner listens again afterwards.
        Shop.until("error shown", () -> a.getString(R.string.scan_fail_barcode_message_string).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(f, handler(f));

        scan(f, "3761230010104");
        // A known EAN opens the product page at the domain plus /p/ and the product code.
        AccountWebviewFragment page = Shop.top(a, AccountWebviewFragment.class);
        WebView web = page.requireView().findViewById(R.id.webview);
        assertEquals(Shop.DOMAIN + "/p/p1001_com", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aTypedUnknownEanShowsTheErrorAndAKnownOneOpensTheProductPage() {
        MainActivity a = Shop.open();
        NavigationManager.INSTANCE.goToScanProduct(a.getSupportFragmentManager());
        EditText field = Shop.top(a, ScanProductFragment.class).requireView().findViewById(R.id.etBarCode);

        // Setting the text alone starts the lookup; no button is tapped.
        field.setText("3761230999999");
        Shop.until("error shown", () -> a.getString(R.string.scan_fail_barcode_message_string).equals(ShadowToast.getTextOfLatestToast()));
        // Waits until the field is enabled again and emptied after the failed lookup.
        Shop.until("field cleared", () -> field.isEnabled() && field.length() == 0);

        field.setText("3761230060208");
        AccountWebviewFragment page = Shop.top(a, AccountWebviewFragment.class);
        assertEquals(Shop.DOMAIN + "/p/p1006_com", shadowOf((WebView) page.requireView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void wishlistOpensItsPage() {
        MainActivity a = Shop.open();
        // no route exists for it; added as NavigationManager adds the other pages
        FragmentHelper.INSTANCE.addFragment(a.getSupportFragmentManager(), WishlistFragment.Companion.newInstance(),
                R.id.mainActivityContainer, false, true);
        WishlistFragment page = Shop.top(a, WishlistFragment.class);
        WebView web = page.requireView().findViewById(R.id.webview);
        // The wishlist page loads the domain plus /my-account/wishlist.
        assertEquals(Shop.DOMAIN + "/my-account/wishlist", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theScannerResumesAfterA503() throws Exception {
        MainActivity a = openWithCamera();
        ScanProductFragment f = scanner(a);
        // the service down: the outage screen, and the scanner listens again
        StandInServer.setUnavailable(true);
        try {
            scan(f, "3761230010104");
            // The outage screen is found by its class's simple name as the tag.
            Shop.until("outage screen", () -> a.getSupportFragmentManager().findFragmentByTag(DelestageFragment.class.getSimpleName()) != null);
            Shop.until("scanner resumed", () -> handler(f) == f);
        } finally {
            StandInServer.setUnavailable(false);
        }

        // a load-shedding answer inside the envelope (resultCode 503): no error, and the scanner listens again
        HttpServer shedding = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        shedding.createContext("/", ex -> {
            byte[] body = "{\"resultCode\":503}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // HTTP 200 with resultCode 503 in the JSON body reports the outage inside a successful
            // answer.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        shedding.start();
        try {
            // Points the scan lookups at this server; its port is known only once it has started.
            ScanProductManager.INSTANCE.init("http://" + shedding.getAddress().getAddress().getHostAddress() + ":" + shedding.getAddress().getPort() + "/");
            // The toast count taken before the scan must not change, and the scanner must stay on
            // top.
            int toasts = ShadowToast.shownToastCount();
            scan(f, "3761230010104");
            Shop.until("scanner resumed", () -> handler(f) == f);
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer) instanceof ScanProductFragment);
        } finally {
            // Restores the base URL, stops the server with no delay and hides the outage screen
            // left by the first part.
            ScanProductManager.INSTANCE.init(BuildConfig.BASE_URL_TAO);
            shedding.stop(0);
            MainActivity.Companion.hideDelestage();
        }
    }

    @Test
    public void closingTheAppBeforeAScannedCodeIsLookedUpLeavesQuietly() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> app = Shop.start();
        MainActivity a = app.get();
        ScanProductFragment f = scanner(a);
        // Collects what the run leaves undelivered; the test expects an empty list.
        List<Throwable> crashes = StandIn.undelivered(() -> {
            int from = StandIn.server().requests().size();
            scan(f, "3761230010104");
            a.onBackPressed(); // the scanner is the only screen left: back closes the app
            // The activity is destroyed before the lookup has answered.
            app.pause().stop().destroy();
            // Waits until the lookup request has gone out, then settles twice so its answer
            // arrives after the destroy.
            Shop.until("looked up", () -> StandIn.server().requests().subList(from, StandIn.server().requests().size()).stream()
                    .anyMatch(r -> r.contains("ean=3761230010104")));
            Shop.settle();
            Shop.settle();
        });
        assertEquals(Collections.emptyList(), crashes);
    }
}
