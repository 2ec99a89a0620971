/*
 * Drives the account screens of a returning user under Robolectric against the StandIn server:
 * login, forgotten password, account creation through the web page's token, credit notes, gift
 * cards, list adapters, log contents and failing or late answers. Each screen test starts from
 * StandIn.mainScreen and moves with NavigationManager. Answers come back on other threads, so
 * assertions read their results through StandIn.waitFor or after idling the main looper.
 */
package com.draratra.mytao.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.oauth.OAuthManager;
import com.draratra.mytao.data.api.user.UserManager;
import com.draratra.mytao.data.api.user.model.Credit;
import com.draratra.mytao.data.api.user.model.Movement;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.account.AccountCreateFragment;
import com.draratra.mytao.ui.main.account.AccountDetailFragment;
import com.draratra.mytao.ui.main.account.AccountFragment;
import com.draratra.mytao.ui.main.account.CardGiftDetailFragment;
import com.draratra.mytao.ui.main.account.adapter.CreditNoteAdapter;
import com.draratra.mytao.ui.main.account.adapter.MovementAdapter;
import com.draratra.mytao.ui.webview.WebViewFragment;
import com.draratra.mytao.utils.NavigationManager;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The application context supplies the resource strings, so expected texts follow the locale
     * the tests run in.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens the login screen, fills in Claire's email and the given password, and taps sign-in;
     * the login view is returned.
     */
    private static View login(MainActivity a, String password) {
        NavigationManager.INSTANCE.goToAccount(a.getSupportFragmentManager(), null);
        View v = Screens.top(a, AccountFragment.class).requireView();
        ((EditText) v.findViewById(R.id.etAccountMail)).setText(Screens.CLAIRE);
        ((EditText) v.findViewById(R.id.etAccountPassword)).setText(password);
        StandIn.clickRipple(v.findViewById(R.id.mrlAccountSignIn));
        return v;
    }

    @Test
    public void rightPasswordOpensAccountDetailWithName() {
        MainActivity a = StandIn.mainScreen();
        login(a, "Secret123");
        View detail = Screens.top(a, AccountDetailFragment.class).requireView();
        // The name is shown last name first.
        assertEquals("Martin Claire", text(detail, R.id.tvConnectedUserName));
        assertEquals(Screens.CLAIRE, AppPrefs.INSTANCE.getLoginEmail());
        // A successful login leaves an access token stored in AppPrefs.
        assertNotNull(AppPrefs.INSTANCE.getGetOAuthLoggedInAuthToken().getAccess_token());
    }

    @Test
    public void wrongPasswordShowsError() {
        MainActivity a = StandIn.mainScreen();
        login(a, "wrong");
        String error = app.getString(R.string.my_account_email_or_password_error_string);
        // waitFor keeps running the looper until a toast exists, then returns its text for the
        // comparison.
        assertEquals(error, StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast()));
        // A failed login stores no user.
        assertNull(AppPrefs.INSTANCE.getUserV2());
    }

    @Test
    public void passwordRequestShowsTheAnswer() {
        MainActivity a = StandIn.mainScreen();
        NavigationManager.INSTANCE.goToAccount(a.getSupportFragmentManager(), null);
        Screens.top(a, AccountFragment.class).requireView().findViewById(R.id.tvForgottenPassword).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.etDialogMail)).setText(Screens.CLAIRE);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer is the first dialog that is a different object from the one asking for the
        // email, so the check is by identity.
        AlertDialog answer = StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask ? ShadowAlertDialog.getLatestAlertDialog() : null);
        // The message embeds the email that was sent to.
        assertEquals(app.getString(R.string.msg_email_sent_string, Screens.CLAIRE), shadowOf(answer).getMessage().toString());
    }

    /** Opens the creation page from the login screen and has the page hand Claire's token to the app. */
    private static WebView createAccount(MainActivity a) {
        // Tapping create replaces the login screen with the web page that creates accounts.
        StandIn.clickRipple(Screens.top(a, AccountFragment.class).requireView().findViewById(R.id.mrlAccountCreate));
        WebView web = Screens.top(a, AccountCreateFragment.class).requireView().findViewById(R.id.webview);
        assertEquals("https://www.shop.example/creationAccount", shadowOf(web).getLastLoadedUrl());
        // A real token is fetched from the server and serialised to JSON, the form in which the
        // page passes it to the app.
        String token = new Gson().toJson(OAuthManager.INSTANCE.postOAuthLoggedInPassword(Screens.CLAIRE, "Secret123").blockingFirst());
        ((WebViewFragment.OAuthInterceptorJavaScriptInterface) shadowOf(web).getJavascriptInterface("INTERCEPT")).interceptToken(token);
        return web;
    }

    @Test
    public void creationPageTokenOpensAccountDetail() {
        MainActivity a = StandIn.mainScreen();
        NavigationManager.INSTANCE.goToAccount(a.getSupportFragmentManager(), null);
        createAccount(a);
        View detail = Screens.top(a, AccountDetailFragment.class).requireView();
        // The name is bound after the user arrives, so an empty text is mapped to null to keep
        // waitFor polling.
        assertEquals("Martin Claire", StandIn.waitFor(() -> text(detail, R.id.tvConnectedUserName).isEmpty() ? null : text(detail, R.id.tvConnectedUserName)));
    }

    @Test
    public void accountCreatedFromCartGoesBackToCart() {
        MainActivity a = StandIn.mainScreen();
        NavigationManager.INSTANCE.goToAccountFromCart(a.getSupportFragmentManager());
        WebView web = createAccount(a);
        // The supplier returns a Boolean, so waitFor ends as soon as the cart URL has loaded, or
        // returns FALSE after 10 s and the assertion fails.
        assertTrue(StandIn.waitFor(() -> "https://www.shop.example/cart".equals(shadowOf(web).getLastLoadedUrl())));
        assertNotNull(AppPrefs.INSTANCE.getGetOAuthLoggedInAuthToken().getAccess_token());
    }

    @Test
    public void creditNotesListTheUsersValidNotes() {
        MainActivity a = StandIn.mainScreen();
        Screens.claireToken();
        NavigationManager.INSTANCE.goToAccountDetail(a.getSupportFragmentManager(), null, false, false);
        View v = Screens.top(a, AccountDetailFragment.class).requireView();
        ListView list = v.findViewById(R.id.lv_credit_note);
        // The row opens the list once the notes have arrived (a tap before that leaves it closed).
        assertTrue(StandIn.waitFor(() -> {
            // A tap made before the notes arrive leaves the list closed, so each poll taps again
            // while the list is hidden.
            if (list.getVisibility() != View.VISIBLE) StandIn.clickRipple(v.findViewById(R.id.mrlAccountAsset));
            return list.getVisibility() == View.VISIBLE;
        }));
        ListAdapter notes = list.getAdapter();
        assertEquals(1, notes.getCount());
        // Only one note is expected, shown with its amount and a day/month/year date.
        assertEquals(app.getString(R.string.have_some) + " 25 € (" + app.getString(R.string.valid_until) + " 31/03/2037)",
                text(notes.getView(0, null, list), R.id.tv_credit));
    }

    private static View giftCard(MainActivity a, String number) {
        NavigationManager.INSTANCE.goToAccountDetail(a.getSupportFragmentManager(), null, false, true);
        View v = Screens.top(a, AccountDetailFragment.class).requireView();
        ((EditText) v.findViewById(R.id.et_gift_card_number)).setText(number);
        StandIn.clickRipple(v.findViewById(R.id.mrl_gift_number_validate));
        return Screens.top(a, CardGiftDetailFragment.class).requireView();
    }

    @Test
    public void knownGiftCardShowsBalanceAndMovements() {
        MainActivity a = StandIn.mainScreen();
        View v = giftCard(a, "6000000000017");
        ListView movements = v.findViewById(R.id.rc_movements);
        // Returns once an adapter is set, that is, once the card's movements have arrived.
        StandIn.waitFor(() -> movements.getAdapter());
        assertEquals("29.6 €", text(v, R.id.card_amount));
        assertEquals(app.getString(R.string.active), text(v, R.id.card_status));
        assertEquals(app.getString(R.string.expiry_date) + " 02/10/2037", text(v, R.id.card_expired_date));
        // Two movements are listed, and the first one shows code T-88121 and 12.5 €.
        assertEquals(2, movements.getAdapter().getCount());
        View first = movements.getAdapter().getView(0, null, movements);
        assertEquals("N° T-88121", text(first, R.id.tv_code));
        assertEquals("12.5 €", text(first, R.id.tv_amount));
    }

    @Test
    public void unknownGiftCardShowsErrorAndHidesLoader() {
        MainActivity a = StandIn.mainScreen();
        giftCard(a, "6000000000099");
        assertEquals(app.getString(R.string.tao_gift_ws_card_error), StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast()));
        // Running the queued work lets the loader be hidden before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void listRowsRebindWhenRecycled() {
        ListView parent = new ListView(app);
        MovementAdapter moves = new MovementAdapter(app, Arrays.asList(
                new Movement(12.5, "T-1", "2026-10-20", "Lille", "MAG"), new Movement(7.9, "W-2", "2026-11-05", "Web", "WEB")), "€");
        // The row built for position 0 is passed back as the convertView for position 1, so the
        // check fails if a recycled row keeps its old values.
        View row = moves.getView(1, moves.getView(0, null, parent), parent);
        assertEquals("N° W-2", text(row, R.id.tv_code));
        assertEquals("7.9 €", text(row, R.id.tv_amount));
        CreditNoteAdapter credits = new CreditNoteAdapter(app, Arrays.asList(
                new Credit(25.0, "A-1", "EUR", "2027-03-31"), new Credit(10.5, "A-2", "EUR", "2027-06-30")));
        row = credits.getView(1, credits.getView(0, null, parent), parent);
        // The ISO date "2027-06-30" must appear as "30/06/2027" and the amount 10.5 as "10.5 €".
        assertEquals(app.getString(R.string.have_some) + " 10.5 € (" + app.getString(R.string.valid_until) + " 30/06/2027)", text(row, R.id.tv_credit));
    }

    @Test
    public void creationPageTokenIsNotWrittenToTheLog() {
        MainActivity a = StandIn.mainScreen();
        NavigationManager.INSTANCE.goToAccount(a.getSupportFragmentManager(), null);
        createAccount(a);
        Screens.top(a, AccountDetailFragment.class);
        String token = AppPrefs.INSTANCE.getGetOAuthLoggedInAuthToken().getAccess_token();
        // String.valueOf turns a null log message into "null" instead of failing, and no log line
        // may contain the token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> String.valueOf(l.msg).contains(token)));
    }

    @Test
    public void accountRowsWorkWhenTheUserCannotBeFetched() {
        MainActivity a = StandIn.mainScreen();
        Screens.claireToken();
        StandInServer.setUnavailable(true); // the service is down: no user comes back
        try {
            NavigationManager.INSTANCE.goToAccountDetail(a.getSupportFragmentManager(), null, false, false);
            // The fragment is looked up by its simple class name as its tag, and the wait lasts
            // until its view holds the logout button.
            View logout = StandIn.waitFor(() -> {
                androidx.fragment.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag(AccountDetailFragment.class.getSimpleName());
                return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.ibConnectedLogout);
            });
            // The logout button must get its listener even though the user request failed.
            assertTrue(StandIn.waitFor(() -> logout.hasOnClickListeners()));
        } finally {
            // The finally block makes the server available again even when an assertion fails.
            StandInServer.setUnavailable(false);
            NavigationManager.INSTANCE.hideDelestage();
        }
    }

    @Test
    public void leavingTheGiftCardBeforeItsAnswerDoesNotCrash() throws Exception {
        MainActivity a = StandIn.mainScreen();
        List<Throwable> crashes = StandIn.undelivered(() -> { // what would end the app on a device
            // Counting the requests made so far lets the check below match only the card request
            // from this step.
            int from = StandIn.server().requests().size();
            NavigationManager.INSTANCE.goToGiftCardInfo(a.getSupportFragmentManager(), "6000000000017");
            a.getSupportFragmentManager().executePendingTransactions(); // the card screen opens and asks for the card
            // The looper is not run here, so the screen's answer stays queued on it.
            StandIn.whileLooperPaused(() -> StandIn.requested(from, r -> r.startsWith("GET /ws/v2/giftcard/")));
            NavigationManager.INSTANCE.goToHome(a.getSupportFragmentManager()); // left before the answer is handled
            // The blocking request for the same card holds this thread until the server has
            // answered it, with the looper still paused.
            UserManager.INSTANCE.getGiftCardById("6000000000017").blockingFirst(); // answered after it
            // Running the looper now delivers the queued answer to the screen that has already
            // been left.
            shadowOf(Looper.getMainLooper()).idle();
        });
        // Any error RxJava could not deliver during the step makes the lists differ.
        assertEquals(Collections.emptyList(), crashes);
    }
}
