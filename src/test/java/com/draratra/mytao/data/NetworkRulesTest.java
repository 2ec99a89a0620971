/*
 * Checks, through the real country, OAuth, user and menu managers and a live StandIn server, the
 * rules every web-service call follows: an expired app token is fetched again and the call
 * retried, a logged-in call carries the user's token, and a 503 answer opens the outage screen
 * until the service answers again. The server records each request as a string. The assertions
 * rely on each one starting with its method and path and ending with its bearer header. Each test
 * notes the log size before acting, so requests made earlier in the test are left out.
 */
package com.draratra.mytao.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import androidx.fragment.app.FragmentManager;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.country.CountryManager;
import com.draratra.mytao.data.api.menu.MenuManager;
import com.draratra.mytao.data.api.oauth.OAuthManager;
import com.draratra.mytao.data.api.oauth.model.OAuthTokenModel;
import com.draratra.mytao.data.api.user.UserManager;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.delestage.DelestageFragment;
import com.draratra.mytao.ui.main.MainActivity;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StandInServer;

/** The rules every web-service call rests on (RetrofitBase, retryAuthApp). */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /**
     * Keeps the requests logged from index from onward that start with the given prefix, in the
     * order the server received them.
     */
    private static List<String> requestsSince(StandInServer server, int from, String start) {
        List<String> all = server.requests();
        return all.subList(from, all.size()).stream().filter(r -> r.startsWith(start)).collect(Collectors.toList());
    }

    @Test
    public void expiredAppTokenIsFetchedAgainAndCallRetried() {
        StandInServer server = StandIn.server();
        // The first call leaves an app token in AppPrefs, which the next line reads as the one
        // that will expire.
        CountryManager.INSTANCE.getCountries("en").blockingFirst(); // gets the app its first token
        String old = AppPrefs.INSTANCE.getGetOAuthAuthToken().getAccess_token();
        // From here the server refuses the token just read, so the next call has to fetch a new
        // one.
        server.expireTokens();

        int from = server.requests().size();
        // One call from the manager must hide the failure. It still returns countries, even though
        // its first attempt used the expired token.
        assertFalse(CountryManager.INSTANCE.getCountries("en").blockingFirst().isEmpty());
        String fresh = AppPrefs.INSTANCE.getGetOAuthAuthToken().getAccess_token();
        assertNotEquals(old, fresh);
        List<String> calls = requestsSince(server, from, "GET /ws/v2/countries |");
        // The first and last calls are compared rather than indexes 0 and 1, so any extra attempts
        // between them do not break the test. The first call carries the old token and the last
        // carries the fresh one.
        assertTrue(calls.get(0).endsWith("Bearer " + old));
        assertTrue(calls.get(calls.size() - 1).endsWith("Bearer " + fresh));
        // At least one token request must fall between the failed call and its retry.
        assertFalse(requestsSince(server, from, "POST /authorizationserver/oauth/token").isEmpty());
    }

    @Test
    public void loggedInCallCarriesTheUsersToken() {
        StandInServer server = StandIn.server();
        // The app token is stored first, so the user call below must choose the user's token over
        // it.
        CountryManager.INSTANCE.getCountries("en").blockingFirst(); // an app token is stored too
        OAuthTokenModel user = OAuthManager.INSTANCE.postOAuthLoggedInPassword("claire.martin@example.com", "Secret123").blockingFirst();
        AppPrefs.INSTANCE.saveOAuthLoggedInAuthToken(user);

        int from = server.requests().size();
        assertEquals("claire.martin@example.com", UserManager.INSTANCE.getUserInfo().blockingFirst().getMail());
        List<String> calls = requestsSince(server, from, "GET /ws/v2/customer/current");
        // Exactly one call is made, so a valid user token is never refused and retried.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).endsWith("Bearer " + user.getAccess_token()));
    }

    @Test
    public void serviceUnavailableShowsThenHidesOutage() {
        // MenuManager.init is done before the activity starts, as the splash does, so
        // refreshNavigation has a menu to load.
        StandIn.server();
        MenuManager.INSTANCE.init();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        // The consent dialog shows first and is dismissed, so it cannot hide the outage dialog.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // consent
        // setUnavailable is static, so the finally block resets it even when an assertion fails.
        // Otherwise later tests would keep getting 503 answers.
        try {
            StandInServer.setUnavailable(true);
            MainActivity.Companion.refreshNavigation(); // the menu's categories call
            // waitFor keeps polling while the lookup by tag returns null, until the outage
            // fragment is added.
            DelestageFragment outage = StandIn.waitFor(() -> (DelestageFragment) fm.findFragmentByTag(DelestageFragment.class.getSimpleName()));
            assertTrue(outage.getDialog().isShowing());
            assertTrue(outage.is503() && !outage.isCancelable());

            StandInServer.setUnavailable(false);
            MainActivity.Companion.refreshNavigation();
            // The next successful call must remove the outage fragment by itself, without user
            // action.
            assertTrue(StandIn.waitFor(() -> fm.findFragmentByTag(DelestageFragment.class.getSimpleName()) == null));
        } finally {
            StandInServer.setUnavailable(false);
            controller.pause().stop().destroy(); // stops the outage re-check timer
        }
    }
}
