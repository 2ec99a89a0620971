package com.draratra.mytao.account;

import androidx.fragment.app.Fragment;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.oauth.OAuthManager;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.main.MainActivity;
import java.util.List;

/** Shared steps of the account and loyalty-card tests (not a test). */
final class Screens {
    static final String CLAIRE = "claire.martin@example.com";

    private Screens() {}

    /** Waits until the top fragment is of the given class and has its view. */
    static <T extends Fragment> T top(MainActivity activity, Class<T> type) {
        return StandIn.waitFor(() -> {
            List<Fragment> all = activity.getSupportFragmentManager().getFragments();
            Fragment f = all.isEmpty() ? null : all.get(all.size() - 1);
            return type.isInstance(f) && f.getView() != null ? type.cast(f) : null;
        });
    }

    /** Logs Claire in the way the login screen stores it: her token only. */
    static void claireToken() {
        AppPrefs.INSTANCE.saveOAuthLoggedInAuthToken(OAuthManager.INSTANCE.postOAuthLoggedInPassword(CLAIRE, "Secret123").blockingFirst());
    }
}
