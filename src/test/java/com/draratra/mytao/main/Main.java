package com.draratra.mytao.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.Fragment;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.menu.MenuManager;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.utils.privacy.PrivacyHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the main-screen tests: start MainActivity as the app does, read the screen on top. */
final class Main {
    private Main() {}

    /** MainActivity as the splash opens it (menu built first), optionally with a deep link. */
    static ActivityController<MainActivity> start(String link) {
        StandIn.server();
        MenuManager.INSTANCE.init();
        Intent intent = MainActivity.Companion.newIntent(RuntimeEnvironment.getApplication());
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A consent choice stored where the consent stand-in keeps it, so no banner shows (1 = all granted, 0 = all refused). */
    static void storeConsent(int status) {
        RuntimeEnvironment.getApplication().getSharedPreferences("OTConsent", Context.MODE_PRIVATE).edit()
                .putInt(PrivacyHelper.CG_STATISTICS, status).putInt(PrivacyHelper.CG_PERSONALIZATION, status).putInt(PrivacyHelper.CG_TARGETED_ADS, status)
                .putLong("consent_date", 1L).commit();
    }

    static Fragment top(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer);
    }

    static <T extends Fragment> T waitForTop(MainActivity a, Class<T> type) {
        return type.cast(StandIn.waitFor(() -> type.isInstance(top(a)) ? top(a) : null));
    }
}
