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
import android.os.Looper;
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
import com.melvarel.sdk.SMForegroundGcmBroadcastReceiver;
import com.melvarel.sdk.SMManager;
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
        Main.storeConsent(1);
        MainActivity a = start(null).get();
        waitForTop(a, HomeWebViewFragment.class);

        a.findViewById(R.id.llWhiteToolbarStores).performClick();

        waitForTop(a, StoresFragment.class);
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void menuEntryOpensItsScreen() {
        Main.storeConsent(1);
        MainActivity a = start(null).get();
        waitForTop(a, HomeWebViewFragment.class);

        StandIn.clickMenuEntry(a, R.string.menu_my_account_string);

        // nobody logged in: the account (login) screen, not the account detail
        assertTrue(StandIn.waitFor(() -> Main.top(a) instanceof AccountFragment));
    }

    @Test
    public void catalogDeepLinkOpensTheCategory() {
        Main.storeConsent(1);
        MainActivity a = start("mytao://catalog/femme").get();

        CategoryFragment category = waitForTop(a, CategoryFragment.class);
        CategoryModel model = Parcels.unwrap(category.getArguments().getParcelable(Constants.EXTRA.INSTANCE.getCATEGORY()));
        assertEquals("femme", model.getCode());
        assertNull(a.getIntent().getData());
    }

    @Test
    public void consentChoiceSwitchesPushNotifications() {
        MainActivity a = start(null).get();
        AlertDialog banner = (AlertDialog) StandIn.waitFor(ShadowAlertDialog::getLatestAlertDialog);

        banner.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Reject all"
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SMManager.getInstance().areNotificationEnabled());
        assertFalse(SMManager.getInstance().areInAppMessagesEnabled());
        waitForTop(a, HomeWebViewFragment.class);

        // the settings screen's preference centre: "Accept all"
        StandIn.clickMenuEntry(a, R.string.menu_my_settings_string);
        SettingsFragment settings = waitForTop(a, SettingsFragment.class);
        StandIn.clickRipple(settings.requireView().findViewById(R.id.mrlPrivacyCenter));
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
        Intent callback = shadowOf(a).getNextStartedActivity();
        assertEquals("newlife", callback.getData().getHost());

        // Back also finishes the screen, so the callback starts a new one
        MainActivity b = Robolectric.buildActivity(MainActivity.class, callback).setup().get();
        Intent next = StandIn.waitFor(() -> shadowOf(b).getNextStartedActivity());
        assertEquals(NewLifeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Handled login and account links clear the intent data, or every later resume replays them. */
    @Test
    public void loginAndAccountLinksDoNotReplayOnResume() {
        for (String link : new String[]{"mytao://login", "mytao://account"}) {
            ActivityController<MainActivity> c = start(link);
            waitForTop(c.get(), AccountFragment.class);
            assertNull(link, c.get().getIntent().getData());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void pushReceiverIsRegisteredOnlyWhileStarted() {
        ActivityController<MainActivity> c = start(null);
        c.pause().stop().restart().resume(); // restart() also starts
        assertEquals(1, pushReceivers());
        c.pause().stop();
        assertEquals(0, pushReceivers());
    }

    private static long pushReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof SMForegroundGcmBroadcastReceiver).count();
    }
}
