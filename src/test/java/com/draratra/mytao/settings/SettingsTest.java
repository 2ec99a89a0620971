/*
 * Robolectric tests that drive MainActivity's settings hub, each screen behind its rows, the web
 * sections and the CSS download receiver, checking what reaches prefs, the database, started
 * intents and the server. start() fills the shared fields main and domain, so every helper that
 * reads main (top, waitForTop, row) needs it to have run first, directly or through settingsRow.
 * Screens are reached by clicking rows or menu entries and then polling until the wanted fragment
 * is on top with a view. Several tests change JVM-wide or server-wide static state, which tearDown
 * puts back after each test.
 */
package com.draratra.mytao.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.draratra.mytao.BuildConfig;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.TaoApp;
import com.draratra.mytao.data.api.country.model.CountryModel;
import com.draratra.mytao.data.api.country.model.LanguageModel;
import com.draratra.mytao.data.api.oauth.OAuthManager;
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.data.receivers.CSSReceiver;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.account.AccountWebviewFragment;
import com.draratra.mytao.ui.main.home.HomeWebViewFragment;
import com.draratra.mytao.ui.main.lookbooks.LookBooksFragment;
import com.draratra.mytao.ui.main.originalkids.OriginalKidsFragment;
import com.draratra.mytao.ui.main.settings.CountriesLanguagesFragment;
import com.draratra.mytao.ui.main.settings.CustomerSupportFragment;
import com.draratra.mytao.ui.main.settings.LegalFragment;
import com.draratra.mytao.ui.main.settings.NotificationsFragment;
import com.draratra.mytao.ui.main.settings.SettingsFragment;
import com.draratra.mytao.ui.main.settings.UpdateFragment;
import com.draratra.mytao.ui.newlife.NewLifeActivity;
import com.draratra.mytao.ui.webview.GenericWebViewFragment;
import com.draratra.mytao.utils.NavigationManager;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.server.StandInServer;

/** Settings hub and its screens, the web sections and the CSS download. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Read when JUnit builds the test instance, before the test body runs, so it holds the locale
     * from before any language choice.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity main;
    /**
     * Prefix of every web page URL that the loaded() checks compare against.
     */
    private String domain;

    @After
    public void tearDown() {
        Locale.setDefault(locale); // a language choice sets the JVM default
        // The server's knobs are static and outlive a test, so they are reset here; otherwise a
        // later test would see this test's store version or a server that refuses requests.
        StandInServer.setStoreVersion(null);
        StandInServer.setUnavailable(false);
    }

    /** France in French with the countries stored, consent chosen, the main screen started as the splash leaves it. */
    private void start() {
        // Runs before buildActivity because setup() takes the activity through create, start and
        // resume, so the whole start-up sees this user's stored state.
        domain = StandIn.returningUser().getDomainName();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns its argument so the null check can sit inside an expression, as in waitForTop.
     */
    private static <T> T assertNotNull(T value) {
        org.junit.Assert.assertNotNull(value);
        return value;
    }

    private Fragment top() {
        // Whatever fragment holds the main container right now; during a transaction this can be
        // null, or a fragment whose view is not yet created or already destroyed.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer);
    }

    private <T extends Fragment> T waitForTop(Class<T> type) {
        // Returning null keeps the poll going until the top fragment has the wanted class and a
        // view; for example, asking for SettingsFragment while UpdateFragment is still on top
        // after a back press keeps waiting.
        return type.cast(assertNotNull(StandIn.waitFor(() -> type.isInstance(top()) && top().getView() != null ? top() : null)));
    }

    /** Clicks a settings row (a MaterialRippleLayout hands its listener to its child) and waits for its screen. */
    private <T extends Fragment> T row(int id, Class<T> type) {
        // Waiting for the hub first makes the click land on the hub currently shown, not on one
        // still being torn down after a back press.
        StandIn.clickRipple(waitForTop(SettingsFragment.class).requireView().findViewById(id));
        return waitForTop(type);
    }

    /**
     * The full path from a fresh start: the main screen, then the My settings menu entry, then the
     * row.
     */
    private <T extends Fragment> T settingsRow(int id, Class<T> type) {
        start();
        StandIn.clickMenuEntry(main, R.string.menu_my_settings_string);
        return row(id, type);
    }

    private static String loaded(Fragment f) {
        // The URL that the screen's WebView was last asked to load, as recorded by its Robolectric
        // shadow.
        return shadowOf((WebView) f.requireView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call takes the next
        // activity started, and a second call does not see the same one.
        return StandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachHubRowOpensItsScreen() {
        start();
        StandIn.clickMenuEntry(main, R.string.menu_my_settings_string);
        // Each entry pairs a hub row with the screen it must open; the support row leads to the
        // account web view, not to CustomerSupportFragment.
        Object[][] rows = {{R.id.mrlNotifications, NotificationsFragment.class}, {R.id.mrlCountries, CountriesLanguagesFragment.class},
                {R.id.mrlLegal, LegalFragment.class}, {R.id.mrlUpdates, UpdateFragment.class}, {R.id.mrlSupport, AccountWebviewFragment.class}};
        for (Object[] r : rows) {
            row((Integer) r[0], (Class<? extends Fragment>) r[1]);
            // Back after each row puts the hub on top again, which row() waits for before the next
            // click.
            main.onBackPressed();
        }
        // Checks that backing out of the last row also returns to the hub.
        waitForTop(SettingsFragment.class);
    }

    /** Logged in: Validate refetches the countries in the new language, refreshes the token and restarts the main screen. */
    @Test
    public void changingCountryAndLanguageStoresBothRefetchesAndRestarts() {
        // The server must be running before the password login below makes its request.
        StandIn.server();
        // blockingFirst makes the login synchronous, so the token is stored before the settings
        // screen opens.
        AppPrefs.INSTANCE.saveOAuthLoggedInAuthToken(OAuthManager.INSTANCE.postOAuthLoggedInPassword("claire.martin@example.com", "Secret123").blockingFirst());
        // Kept to prove after Validate that the token was replaced, not just reused.
        String oldToken = AppPrefs.INSTANCE.getGetOAuthLoggedInAuthToken().getAccess_token();
        CountriesLanguagesFragment screen = settingsRow(R.id.mrlCountries, CountriesLanguagesFragment.class);
        assertEquals("France", text(screen, R.id.tvSettingsCountry));

        StandIn.choose(main, screen.requireView().findViewById(R.id.countryFragmentSelectCountryView), R.id.selectCountryFragmentRV, 1, m -> "ES".equals(((CountryModel) m).getIsoCode()));
        StandIn.choose(main, screen.requireView().findViewById(R.id.countryFragmentSelectLanguageView), R.id.selectLanguageFragmentRV, 1, m -> "en".equals(((LanguageModel) m).getCode()));
        // The label keeps the French name even though English is now the language: country names
        // are only refetched in the new language after Validate, which the database checks below
        // confirm.
        assertEquals("Espagne", text(screen, R.id.tvSettingsCountry));
        // The language label follows the current language in prefs, so the choice is stored as
        // soon as it is picked.
        assertEquals(AppPrefs.INSTANCE.getCurrentLang().getName(), text(screen, R.id.tvSettingsLanguage));

        // Validate asks for confirmation first; the positive button of that dialog starts the
        // refetch and restart.
        screen.requireView().findViewById(R.id.acbCountryLanguageValidate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A restart here means a new MainActivity is started while this one finishes.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(!oldToken.equals(AppPrefs.INSTANCE.getGetOAuthLoggedInAuthToken().getAccess_token()));
        // The refetch runs in the background, so this waits until an English country name appears
        // in the database before counting rows.
        StandIn.waitFor(() -> TaoApp.Companion.getDatabase().countryDao().getAll().stream().anyMatch(c -> c.getName().equals("Switzerland")));
        assertEquals(4, TaoApp.Companion.getDatabase().countryDao().getAll().size());
        assertEquals("Spain", AppPrefs.INSTANCE.getCurrentCountry().getName()); // the stored country follows the new language
        assertEquals("en", AppPrefs.INSTANCE.getCurrentLang().getCode());
    }

    @Test
    public void leavingWithoutValidatingRestoresCountryAndLanguage() {
        CountriesLanguagesFragment screen = settingsRow(R.id.mrlCountries, CountriesLanguagesFragment.class);
        StandIn.choose(main, screen.requireView().findViewById(R.id.countryFragmentSelectCountryView), R.id.selectCountryFragmentRV, 1, m -> "ES".equals(((CountryModel) m).getIsoCode()));
        // Picking a country alone already switches the stored language to that country's, Spanish
        // here, so the restore checked after back is visible.
        assertEquals("es", AppPrefs.INSTANCE.getCurrentLang().getCode());

        // Back without Validate must undo both choices.
        main.onBackPressed();
        waitForTop(SettingsFragment.class);
        assertEquals("FR", AppPrefs.INSTANCE.getCurrentCountry().getIsoCode());
        assertEquals("fr", AppPrefs.INSTANCE.getCurrentLang().getCode());
    }

    @Test
    public void notificationsOpensTheAppDetailsSettings() {
        NotificationsFragment screen = settingsRow(R.id.mrlNotifications, NotificationsFragment.class);
        // The button opens the system's settings page for this app rather than any screen of its
        // own.
        screen.requireView().findViewById(R.id.btNotifs).performClick();

        Intent next = nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", next.getAction());
        // The package URI names this app's own package.
        assertEquals("package:" + main.getPackageName(), next.getDataString());
    }

    @Test
    public void legalAndSupportLoadTheirPagesAndSupportCallsAndMails() {
        LegalFragment legal = settingsRow(R.id.mrlLegal, LegalFragment.class);
        assertEquals(domain + "/mentions-legales", loaded(legal));
        // Back returns to the hub, so row() can open the support row next.
        main.onBackPressed();
        assertEquals(domain + "/contact", loaded(row(R.id.mrlSupport, AccountWebviewFragment.class)));

        // No hub row leads to CustomerSupportFragment, so the navigation call opens it directly.
        NavigationManager.INSTANCE.goToSettingCustomerSupport(main.getSupportFragmentManager());
        CustomerSupportFragment support = waitForTop(CustomerSupportFragment.class);
        StandIn.clickRipple(support.requireView().findViewById(R.id.mrlSupportMail));
        // The started intent carries the mail intent in its EXTRA_INTENT extra, as a chooser does,
        // so the checks look inside it.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the address itself.
        assertEquals(main.getString(R.string.serviceclient_email_string), mail.getData().getSchemeSpecificPart());
        assertEquals(main.getString(R.string.serviceclient_subject_string), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The listener sits on the ripple layout's first child, so clicking that child is the real
        // click.
        View call = ((ViewGroup) support.requireView().findViewById(R.id.mrlSupportCall)).getChildAt(0);
        call.performClick(); // refused: a toast, no call
        // The first click only asks for the call permission; the test then answers the request as
        // denied.
        ShadowActivity.PermissionsRequest asked = StandIn.waitFor(() -> shadowOf(main).getLastRequestedPermission());
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling the main looper lets the denial's toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.store_call_disabled), ShadowToast.getTextOfLatestToast());
        // With the permission already granted, the second click places the call without asking
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        call.performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + main.getString(R.string.phone_number_string), dial.getDataString());
    }

    /** The stand-in's store page shows 2.6.0, newer than the app's 2.5.11; then the same version. */
    @Test
    public void updateCheckTellsANewerStoreVersionFromAnEqualOne() {
        UpdateFragment update = settingsRow(R.id.mrlUpdates, UpdateFragment.class);
        View button = update.requireView().findViewById(R.id.btUpdate);
        // The button only shows once the store page has answered, so this waits for it before
        // checking the no-update text.
        StandIn.waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, update.requireView().findViewById(R.id.tvNoUpdate).getVisibility());
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.draratra.mytao", nextStarted().getDataString());

        // Sets the store to serve exactly the version the screen shows, so reopening the screen
        // makes a fresh check that finds no newer version.
        StandInServer.setStoreVersion(text(update, R.id.tvAppVersion));
        main.onBackPressed();
        // Back and reopen create a new UpdateFragment, whose check runs against the changed store
        // version.
        UpdateFragment again = row(R.id.mrlUpdates, UpdateFragment.class);
        StandIn.waitFor(() -> again.requireView().findViewById(R.id.tvNoUpdate).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.requireView().findViewById(R.id.btUpdate).getVisibility());
    }

    /** The store's version is compared with the installed one: an installed 2.6.0 is up to date with a store's 2.6.0. */
    @Test
    public void updateCheckComparesTheStoreVersionWithTheInstalledOne() {
        Context app = RuntimeEnvironment.getApplication();
        // Overrides the installed version in Robolectric's package manager, so the screen's
        // comparison sees the same value on both sides.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.6.0";
        StandInServer.setStoreVersion("2.6.0");
        UpdateFragment update = settingsRow(R.id.mrlUpdates, UpdateFragment.class);
        // With equal versions the no-update text shows and the update button stays hidden.
        assertTrue(StandIn.waitFor(() -> update.requireView().findViewById(R.id.tvNoUpdate).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, update.requireView().findViewById(R.id.btUpdate).getVisibility());
    }

    /** The app left while the store is slow to answer, and home opened meanwhile: the late answer finds no view and is dropped. */
    @Test
    public void lateStoreAnswerAfterTheUpdateScreenLostItsViewIsDropped() {
        StandInServer server = StandIn.server();
        CountDownLatch slowStore = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this latch-blocked task keeps the store
        // check waiting until the screen has lost its view.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { // the store check queues behind this
            try {
                slowStore.await();
            } catch (InterruptedException e) {
                // A Runnable cannot throw a checked exception, so the interrupt is wrapped.
                throw new IllegalStateException(e);
            }
        });
        // The controller is kept so the activity can be stopped and later restarted around the
        // late answer.
        ActivityController<MainActivity> c;
        try {
            domain = StandIn.returningUser().getDomainName();
            c = Robolectric.buildActivity(MainActivity.class).setup();
            main = c.get();
            StandIn.clickMenuEntry(main, R.string.menu_my_settings_string);
            UpdateFragment update = row(R.id.mrlUpdates, UpdateFragment.class);
            // Pause, stop and saving state mimic the user leaving the app while the check is still
            // queued.
            c.pause().stop().saveInstanceState(new Bundle());
            // Replacing the screen with home while stopped destroys the update screen's view but
            // leaves it attached to the activity, which the next line waits for.
            NavigationManager.INSTANCE.goToHome(main.getSupportFragmentManager());
            assertTrue(StandIn.waitFor(() -> update.getView() == null && update.getActivity() != null));
        } finally {
            // In finally so the serial executor is released even if an assertion fails; otherwise
            // every later AsyncTask in the same run would stay blocked.
            slowStore.countDown();
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the store request has reached the server and no pool thread is still busy,
        // so the background part of the check has finished.
        StandIn.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("/store/apps/details")) && pool.getActiveCount() == 0);
        // Idling the main looper delivers the late result to the update screen, which has no view
        // by then.
        shadowOf(Looper.getMainLooper()).idle();
        // Bringing the activity back must show home without a crash caused by that result.
        c.restart().resume();
        assertNotNull(waitForTop(HomeWebViewFragment.class));
    }

    @Test
    public void eachWebSectionLoadsItsPage() {
        String newLife = "https://newlife.shop.example/fr/";
        StandIn.server();
        // Both keys are set on the server before fetchAndActivate, so the New Life menu entry is
        // enabled and points at the test URL.
        StandInServer.setRemoteConfig("newlife_fr_enabled", "true");
        StandInServer.setRemoteConfig("tao_fr_fr_newlife", newLife);
        try {
            // Advances the main looper's clock past the fetch interval so the fetch below is not
            // skipped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1)); // past the fetch interval
            TaoRemoteConfigManager.INSTANCE.getRemoteConfigInstance().fetchAndActivate();
            // The main screen starts after the config is active, so its menu is built with the New
            // Life entry.
            start();
            StandIn.clickMenuEntry(main, R.string.menu_original_kids_string);
            assertEquals(domain + "/originalkids-menu.html", loaded(waitForTop(OriginalKidsFragment.class)));
            StandIn.clickMenuEntry(main, R.string.menu_holyowly_string);
            assertEquals(domain + "/holyowly", loaded(waitForTop(GenericWebViewFragment.class)));
            NavigationManager.INSTANCE.goToLookBooks(main.getSupportFragmentManager()); // no menu entry adds it
            assertEquals(domain + "/lookbooks.html", loaded(waitForTop(LookBooksFragment.class)));

            StandIn.clickMenuEntry(main, R.string.menu_newlife_string);
            Intent next = nextStarted();
            assertEquals(NewLifeActivity.class.getName(), next.getComponent().getClassName());
            // Robolectric does not launch the started activity, so it is built from the started
            // intent to check the page it loads.
            NewLifeActivity activity = Robolectric.buildActivity(NewLifeActivity.class, next).setup().get();
            assertEquals(newLife, shadowOf((WebView) activity.findViewById(R.id.newLifeWebView)).getLastLoadedUrl());
        } finally {
            // Puts both keys back and refetches after passing the 1800 s interval, so later tests
            // do not see New Life enabled.
            StandInServer.setRemoteConfig("newlife_fr_enabled", "false");
            StandInServer.setRemoteConfig("tao_fr_fr_newlife", "");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1800));
            TaoRemoteConfigManager.INSTANCE.getRemoteConfigInstance().fetchAndActivate();
        }
    }

    /** A failed download keeps the stored CSS; a served one replaces it. */
    @Test
    public void cssBroadcastWritesTheServedCss() throws Exception {
        StandInServer server = StandIn.server();
        Context app = RuntimeEnvironment.getApplication();
        // The stored CSS lives in the app's files directory under the name from the
        // config_css_filename resource.
        File file = new File(app.getFilesDir(), app.getString(R.string.config_css_filename));
        // Seeded with a known value so a failed download and a successful one can be told apart.
        Files.writeString(file.toPath(), "old");
        String served;
        // Reads what the server serves at CSS_URL, the value the file must hold after a successful
        // download.
        try (InputStream in = new URL(BuildConfig.CSS_URL).openStream()) {
            served = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Request count before the broadcasts, used to see that the receiver's request has reached
        // the server.
        int before = server.requests().size();

        // With the server refusing requests, the download started by the broadcast fails.
        StandInServer.setUnavailable(true);
        app.sendBroadcast(new Intent(CSSReceiver.ACTION_DOWNLOAD_CSS));
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits for the receiver's request and an idle pool, so the failed download has run to its
        // end before the file is read.
        StandIn.waitFor(() -> server.requests().size() > before && pool.getActiveCount() == 0);
        // Idles the main looper so any result posted back from the download runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("old", Files.readString(file.toPath()));

        StandInServer.setUnavailable(false);
        app.sendBroadcast(new Intent(CSSReceiver.ACTION_DOWNLOAD_CSS));
        // Polls until the file no longer holds the seeded value, then compares what it holds with
        // what the server serves.
        assertEquals(served, StandIn.waitFor(() -> {
            try {
                String now = Files.readString(file.toPath());
                return now.equals("old") ? null : now;
            } catch (java.io.IOException e) {
                return null; // between delete and write
            }
        }));
    }
}
