/*
 * Starts MainActivity the way the splash does, through Main.start against the StandIn server, then
 * drives it by clicks, deep links, dialogs and lifecycle steps. It checks which fragment ends up
 * on top, or which activity is started next. Most tests store a consent choice first, so no banner
 * covers the home screen. The exception is the consent test, which needs the banner. Lifecycle
 * tests keep the ActivityController so they can pause, stop, save state and resume the same
 * activity.
 */
package com.draratra.mytao.main;

import static com.draratra.mytao.main.Main.start;
import static com.draratra.mytao.main.Main.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.catalog.model.CategoryModel;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.account.AccountFragment;
import com.draratra.mytao.ui.main.catalog.category.CategoryFragment;
import com.draratra.mytao.ui.main.home.HomeWebViewFragment;
import com.draratra.mytao.ui.main.settings.SettingsFragment;
import com.draratra.mytao.ui.main.stores.StoresFragment;
import com.draratra.mytao.ui.newlife.NewLifeActivity;
import com.draratra.mytao.utils.Constants;
import com.draratra.mytao.utils.NavigationManager;
import com.draratra.mytao.utils.events.TaoContextChangedEvent;
import com.melvarel.sdk.SMForegroundGcmBroadcastReceiver;
import com.melvarel.sdk.SMManager;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void toolbarStoresButtonOpensStores() {
        // A granted consent is stored first, so no consent banner appears and home can come on
        // top.
        Main.storeConsent(1);
        MainActivity a = start(null).get();
        waitForTop(a, HomeWebViewFragment.class);

        a.findViewById(R.id.llWhiteToolbarStores).performClick();

        waitForTop(a, StoresFragment.class);
        // Stores is pushed above home as exactly one back-stack entry, so Back returns to home.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void menuEntryOpensItsScreen() {
        Main.storeConsent(1);
        MainActivity a = start(null).get();
        waitForTop(a, HomeWebViewFragment.class);

        // clickMenuEntry finds the menu row by its string resource and taps it.
        StandIn.clickMenuEntry(a, R.string.menu_my_account_string);

        // nobody logged in: the account (login) screen, not the account detail
        assertTrue(StandIn.waitFor(() -> Main.top(a) instanceof AccountFragment));
    }

    @Test
    public void catalogDeepLinkOpensTheCategory() {
        Main.storeConsent(1);
        // The deep link goes into the starting intent, so the activity handles it during setup.
        MainActivity a = start("mytao://catalog/femme").get();

        CategoryFragment category = waitForTop(a, CategoryFragment.class);
        // The category reaches the fragment as a Parceler-wrapped CategoryModel under the CATEGORY
        // extra key.
        CategoryModel model = Parcels.unwrap(category.getArguments().getParcelable(Constants.EXTRA.INSTANCE.getCATEGORY()));
        assertEquals("femme", model.getCode());
        // Once handled, the link is removed from the intent, so a later resume cannot open the
        // category again.
        assertNull(a.getIntent().getData());
    }

    @Test
    public void consentChoiceSwitchesPushNotifications() {
        // No consent is stored here, so the consent banner shows and its buttons can be tested.
        MainActivity a = start(null).get();
        AlertDialog banner = (AlertDialog) StandIn.waitFor(ShadowAlertDialog::getLatestAlertDialog);

        banner.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Reject all"
        // Posted consent work runs before the SMManager flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SMManager.getInstance().areNotificationEnabled());
        assertFalse(SMManager.getInstance().areInAppMessagesEnabled());
        waitForTop(a, HomeWebViewFragment.class);

        // the settings screen's preference centre: "Accept all"
        StandIn.clickMenuEntry(a, R.string.menu_my_settings_string);
        SettingsFragment settings = waitForTop(a, SettingsFragment.class);
        StandIn.clickRipple(settings.requireView().findViewById(R.id.mrlPrivacyCenter));
        // The banner may still be the latest dialog, so the wait only ends when a different
        // dialog, the privacy centre, becomes the latest.
        AlertDialog centre = (AlertDialog) StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != banner ? ShadowAlertDialog.getLatestAlertDialog() : null);
        centre.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SMManager.getInstance().areNotificationEnabled());
        assertTrue(SMManager.getInstance().areInAppMessagesEnabled());
    }

    /** The account link's callback must be an app link with a host (scheme:/ + path), so Back reopens New Life. */
    @Test
    public void accountDeepLinkCallbackOpensNewLifeOnBack() {
        MainActivity a = start("mytao://account/newlife/robe-1").get();
        waitForTop(a, AccountFragment.class);

        a.onBackPressed();
        // Back starts the callback intent before the screen finishes. Its host must be newlife for
        // the new screen to route there.
        Intent callback = shadowOf(a).getNextStartedActivity();
        assertEquals("newlife", callback.getData().getHost());

        // Back also finishes the screen, so the callback starts a new one
        MainActivity b = Robolectric.buildActivity(MainActivity.class, callback).setup().get();
        // The second screen opens New Life on its own from the callback's data, so the test waits
        // for that start.
        Intent next = StandIn.waitFor(() -> shadowOf(b).getNextStartedActivity());
        assertEquals(NewLifeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Handled login and account links clear the intent data, or every later resume replays them. */
    @Test
    public void loginAndAccountLinksDoNotReplayOnResume() {
        // Both links run in one test, and each activity is destroyed before the next is built.
        for (String link : new String[]{"mytao://login", "mytao://account"}) {
            ActivityController<MainActivity> c = start(link);
            waitForTop(c.get(), AccountFragment.class);
            // The link is the assertion message, so a failure names the link that kept its data.
            assertNull(link, c.get().getIntent().getData());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void pushReceiverIsRegisteredOnlyWhileStarted() {
        ActivityController<MainActivity> c = start(null);
        c.pause().stop().restart().resume(); // restart() also starts
        // After a full stop and restart, only one receiver is registered. A second registration on
        // restart would count 2.
        assertEquals(1, pushReceivers());
        c.pause().stop();
        // Stopping unregisters the receiver, so no broadcasts reach a stopped screen.
        assertEquals(0, pushReceivers());
    }

    /** Leaving the app saves the state; a section opened then (back stack cleared) ends at once and shows on return. */
    @Test
    public void sectionOpenedAfterTheStateIsSavedShowsOnReturn() {
        Main.storeConsent(1);
        ActivityController<MainActivity> c = start(null);
        MainActivity a = c.get();
        waitForTop(a, HomeWebViewFragment.class);
        a.findViewById(R.id.llWhiteToolbarStores).performClick();
        waitForTop(a, StoresFragment.class);
        // The activity is stopped with its state saved, as when the user leaves the app. Fragment
        // transactions made now cannot be committed normally.
        c.pause().stop().saveInstanceState(new Bundle());

        // Refused pops that were retried for ever would never return: the watchdog ends the call, so the test fails.
        Thread test = Thread.currentThread();
        // After 60 seconds the watchdog stops the test thread, so a goToHome that never returns
        // ends the test instead of hanging the run.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(60_000);
                test.stop();
            } catch (InterruptedException returned) {
            }
        });
        watchdog.start();
        try {
            // This clears the back stack back to home while the state is saved. The call must
            // return without waiting for the screen to come back.
            NavigationManager.INSTANCE.goToHome(a.getSupportFragmentManager());
        } finally {
            // The interrupt wakes the watchdog's sleep early. Its catch block swallows the
            // InterruptedException, and the thread ends without stopping the test.
            watchdog.interrupt();
        }
        c.restart().resume();
        // The home screen asked for while the app was away must show once the activity resumes.
        waitForTop(a, HomeWebViewFragment.class);
    }

    /** A base-store link whose language neither that store nor the phone has keeps the phone's locale and still tells the screens. */
    @Test
    public void baseStoreLinkWithAnUnknownLanguageStillChangesTheContext() {
        // The path asks for base store FR with language de, which neither the store nor the phone
        // offers.
        String url = StandIn.returningUser().getDomainName() + "/changebasestore/FR/de";
        HomeWebViewFragment home = waitForTop(start(null).get(), HomeWebViewFragment.class);
        ContextChanges changes = new ContextChanges();
        EventBus.getDefault().register(changes);
        Locale before = Locale.getDefault();
        try {
            // Work queued by start-up runs before the locale changes, so only the link's handling
            // sees the German default.
            shadowOf(Looper.getMainLooper()).idle();
            Locale.setDefault(Locale.GERMANY); // a German phone
            // The link is handled with a session cookie set for its URL.
            CookieManager.getInstance().setCookie(url, "JSESSIONID=fr1");
            WebView web = home.requireView().findViewById(R.id.webview);
            // The WebViewClient is called directly, as the WebView would call it when the page
            // requests that URL.
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
            assertTrue(StandIn.waitFor(changes.seen::get));
            // The default locale stays the phone's German, because the requested language is not
            // taken.
            assertEquals(Locale.GERMANY, Locale.getDefault());
        } finally {
            // The subscriber and the global default locale are restored in all cases, so later
            // tests are not affected.
            EventBus.getDefault().unregister(changes);
            Locale.setDefault(before);
        }
    }

    /**
     * Records whether a TaoContextChangedEvent was posted while it is registered.
     */
    public static class ContextChanges {
        /**
         * An AtomicBoolean is used because the event may be delivered on whichever thread posts
         * it, while the test thread polls the flag.
         */
        final AtomicBoolean seen = new AtomicBoolean();

        @Subscribe
        public void on(TaoContextChangedEvent event) {
            seen.set(true);
        }
    }

    /**
     * Counts only the application's registered receivers that are SMForegroundGcmBroadcastReceiver
     * instances, ignoring any other receivers.
     */
    private static long pushReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof SMForegroundGcmBroadcastReceiver).count();
    }
}
