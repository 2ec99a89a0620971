package com.draratra.mytao.account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.country.model.CountryModel;
import com.draratra.mytao.data.api.country.model.LanguageModel;
import com.draratra.mytao.data.api.menu.MenuManager;
import com.draratra.mytao.data.api.oauth.OAuthManager;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.main.MainActivity;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the account and loyalty-card tests (not a test). */
final class Screens {
    static final String CLAIRE = "claire.martin@example.com";

    private Screens() {}

    /** The main screen for France in French, consent already chosen, as the splash leaves it. */
    static MainActivity start() {
        StandIn.server();
        RuntimeEnvironment.getApplication().getSharedPreferences("OTConsent", Context.MODE_PRIVATE).edit()
                .putLong("consent_date", System.currentTimeMillis()).commit();
        AppPrefs.INSTANCE.saveCountry(new CountryModel("FR", "tao_fr", true, "France"));
        AppPrefs.INSTANCE.saveLang(new LanguageModel("Français", "fr", "https://www.shop.example", "tao_fr"));
        MenuManager.INSTANCE.init();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits until the top fragment is of the given class and has its view. */
    static <T extends Fragment> T top(MainActivity activity, Class<T> type) {
        return StandIn.waitFor(() -> {
            List<Fragment> all = activity.getSupportFragmentManager().getFragments();
            Fragment f = all.isEmpty() ? null : all.get(all.size() - 1);
            return type.isInstance(f) && f.getView() != null ? type.cast(f) : null;
        });
    }

    /** A MaterialRippleLayout passes its click listener to its child. */
    static void click(View ripple) {
        ((ViewGroup) ripple).getChildAt(0).performClick();
    }

    /** Logs Claire in the way the login screen stores it: her token only. */
    static void claireToken() {
        AppPrefs.INSTANCE.saveOAuthLoggedInAuthToken(OAuthManager.INSTANCE.postOAuthLoggedInPassword(CLAIRE, "Secret123").blockingFirst());
    }
}
