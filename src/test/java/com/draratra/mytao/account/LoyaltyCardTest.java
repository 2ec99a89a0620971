/*
 * Robolectric tests that drive the loyalty-card screens of MainActivity through the
 * NavigationManager singleton and the StandInServer whose requests the tests read, then check what
 * the detail, barcode, no-card, scan and guide screens show and what AppPrefs keeps. Helpers build
 * each path: noCard opens the no-card screen, typeCard fills and validates its number field,
 * scanned hands a decoded result to the scan screen, and confirmName fills the family-name dialog
 * that either path leads to. storeCard and the token helpers seed AppPrefs before a screen is
 * used, so state kept in AppPrefs and the singletons carries from one helper call to the next
 * inside a test. Screen changes are asynchronous, so each step waits through Screens.top or
 * StandIn.waitFor before it reads views.
 */
package com.draratra.mytao.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.oauth.OAuthManager;
import com.draratra.mytao.data.api.user.UserManager;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.fidelity.CardBarcodeFragment;
import com.draratra.mytao.ui.main.fidelity.CardDetailFragment;
import com.draratra.mytao.ui.main.fidelity.CardNoCardFragment;
import com.draratra.mytao.ui.main.fidelity.CardScanFragment;
import com.draratra.mytao.ui.main.fidelity.CardScanGuideFragment;
import com.draratra.mytao.utils.NavigationManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.oned.Code128Reader;
import java.lang.reflect.Field;
import java.util.Arrays;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardTest {
    /**
     * Card number the server answers for; it is typed, scanned or stored, then compared with the
     * shown number and the decoded barcode.
     */
    private static final String CARD = "2990000000011";
    /**
     * Used to resolve string resources, so expected texts match the localized texts the screens
     * show.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Casts without checking, so an id that is not a TextView fails the test with a
     * ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Reads the CODE_128 barcode drawn in the bitmap. */
    private static String barcode(Bitmap b) throws Exception {
        // Widens the image by 40 pixels, 20 white on each side, to give the reader white margins
        // the drawn bitmap may lack: a 300×80 bitmap becomes a 340×80 buffer.
        int w = b.getWidth() + 40, h = b.getHeight();
        int[] px = new int[w * h];
        Arrays.fill(px, Color.WHITE);
        // Copies one source row at a time to offset y*w+20 with stride w, so row y lands 20 pixels
        // in from the left of padded row y.
        for (int y = 0; y < h; y++) b.getPixels(px, y * w + 20, w, 0, y, b.getWidth(), 1);
        // The reader throws when it finds no barcode, which fails the test rather than returning
        // null.
        return new Code128Reader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    /**
     * Assumes the ImageView holds a BitmapDrawable; any other drawable type throws a
     * ClassCastException.
     */
    private static Bitmap shown(View root, int id) {
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
    }

    /** The name dialog: types the family name and validates. */
    private static AlertDialog confirmName(String name) {
        // The dialog opens only after an asynchronous step, so the latest AlertDialog is awaited
        // before its field is filled; the dialog is returned so callers can check whether it stays
        // open.
        AlertDialog d = StandIn.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        ((EditText) d.findViewById(R.id.etFamilyName)).setText(name);
        StandIn.clickRipple(d.findViewById(R.id.mrlFamilyNameValidate));
        return d;
    }

    private static View noCard(MainActivity a) {
        // Waits until the no-card fragment is on top with its view before returning that view.
        NavigationManager.INSTANCE.goToCardNoCard(a.getSupportFragmentManager());
        return Screens.top(a, CardNoCardFragment.class).requireView();
    }

    private static View typeCard(MainActivity a, String number) {
        View v = noCard(a);
        ((EditText) v.findViewById(R.id.etCardNumber)).setText(number);
        StandIn.clickRipple(v.findViewById(R.id.mrlCardNumberValidate));
        return v;
    }

    /** The card as a guest's search stores it; the club entry then opens its detail. */
    private static void storeCard() {
        // Fetches the card by number and family name, blocks for the first answer and saves it in
        // AppPrefs, so the detail and barcode screens read it without a lookup through the UI.
        AppPrefs.INSTANCE.saveFidelityCard(UserManager.INSTANCE.getFidelityCardById(CARD, "Martin").blockingFirst().getResult());
    }

    /**
     * Checks the holder's full name, the points followed by the localized label, the number, the
     * barcode decoded from the drawn image, and that the card ended up in AppPrefs.
     */
    @Test
    public void guestFindsKnownCardAndSeesPointsAndBarcode() throws Exception {
        MainActivity a = StandIn.mainScreen();
        typeCard(a, CARD);
        confirmName("Martin");
        View detail = Screens.top(a, CardDetailFragment.class).requireView();
        assertEquals("Martin Claire", text(detail, R.id.tvCardDetailName));
        assertEquals("240 " + app.getString(R.string.points), text(detail, R.id.tvCardTaoPoints));
        assertEquals(CARD, text(detail, R.id.tvCardDetailBarcodeNumber));
        assertEquals(CARD, barcode(shown(detail, R.id.vBarcode)));
        assertEquals(CARD, AppPrefs.INSTANCE.getFidelityCard().getCardDigitCode());
    }

    /**
     * A number the server does not know leaves the dialog open so the name can be typed again, and
     * nothing is saved.
     */
    @Test
    public void unknownCardShowsError() {
        MainActivity a = StandIn.mainScreen();
        typeCard(a, "2990000000099");
        AlertDialog d = confirmName("Martin");
        // The error arrives with the asynchronous answer, so the latest toast text is awaited
        // rather than read once.
        assertEquals(app.getString(R.string.tao_club_ws_card_error), StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isShowing());
        assertNull(AppPrefs.INSTANCE.getFidelityCard());
    }

    private static CardScanFragment scanned(MainActivity a, String code) {
        StandIn.clickRipple(noCard(a).findViewById(R.id.mrlCardNoCardScan));
        CardScanFragment scan = Screens.top(a, CardScanFragment.class);
        // The camera view drops its handler before it hands over a decoded code.
        ((ZXingScannerView) scan.requireView().findViewById(R.id.scannerView)).setResultHandler(null);
        // No raw bytes or result points are needed; the text and format are enough for the
        // fragment, which then asks for the family name.
        scan.handleResult(new Result(code, null, null, BarcodeFormat.CODE_128));
        return scan;
    }

    /**
     * The name is typed in lower case and still finds the card, so the lookup accepts it whatever
     * its case.
     */
    @Test
    public void scannedCardWithNameIsFound() {
        MainActivity a = StandIn.mainScreen();
        scanned(a, CARD);
        confirmName("martin");
        assertEquals("Martin Claire", text(Screens.top(a, CardDetailFragment.class).requireView(), R.id.tvCardDetailName));
    }

    @Test
    public void cancellingTheNameDialogResumesTheScanner() throws Exception {
        MainActivity a = StandIn.mainScreen();
        CardScanFragment scan = scanned(a, CARD);
        StandIn.waitFor(ShadowAlertDialog::getLatestAlertDialog).cancel();
        // Runs the work posted on the main looper by the cancel before the handler is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The view keeps its listener in a private field, so reflection is the only way to see
        // whether the scanner listens again.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        assertSame(scan, handler.get(scan.requireView().findViewById(R.id.scannerView)));
    }

    @Test
    public void guideShowsTheReceiptForTheLanguage() {
        MainActivity a = StandIn.mainScreen();
        // Opens the guide from the no-card screen's find-number text.
        noCard(a).findViewById(R.id.tvCardNoCardFindNumber).performClick();
        ImageView image = Screens.top(a, CardScanGuideFragment.class).requireView().findViewById(R.id.vImage);
        // Compares the resource the drawable was created from, here the fr receipt image.
        assertEquals(R.drawable.ticket_caisse_fr, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void advantagesWithSixDigitCodesShowTheirTexts() {
        MainActivity a = StandIn.mainScreen();
        storeCard();
        NavigationManager.INSTANCE.goToCardDetail(a.getSupportFragmentManager());
        View v = Screens.top(a, CardDetailFragment.class).requireView();
        // Expects the voucher line formatted with a count of 5 and its end date.
        assertEquals(app.getString(R.string.have_one_voucher_string, 5, "31/01/2037"), text(v, R.id.tvCardValueAdvantages));
        LinearLayout advantages = v.findViewById(R.id.llCardDetailAdvantages);
        // The birthday discount is expected as the last row of the advantages list.
        View birthday = advantages.getChildAt(advantages.getChildCount() - 1);
        assertEquals(app.getString(R.string.have_one_discount_birthday_string, "10€", "30/04/2037"), text(birthday, R.id.tvAdvantageDetail));
    }

    @Test
    public void deletingTheCardReturnsToNoCard() {
        MainActivity a = StandIn.mainScreen();
        storeCard();
        NavigationManager.INSTANCE.goToCardDetail(a.getSupportFragmentManager());
        Screens.top(a, CardDetailFragment.class).requireView().findViewById(R.id.ibCardDetailDelete).performClick();
        // Confirms the delete through the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the no-card screen is on top before checking that the stored card is gone.
        Screens.top(a, CardNoCardFragment.class);
        assertNull(AppPrefs.INSTANCE.getFidelityCard());
    }

    @Test
    public void barcodeScreenShowsTheNumbersBarcode() throws Exception {
        MainActivity a = StandIn.mainScreen();
        storeCard();
        NavigationManager.INSTANCE.goToCardBarcode(a.getSupportFragmentManager());
        View v = Screens.top(a, CardBarcodeFragment.class).requireView();
        assertEquals(CARD, text(v, R.id.tvCardBarcodeNumber));
        // Shown a quarter turned: the drawn barcode is its source, with width and height swapped.
        Bitmap rotated = shown(v, R.id.ivCardBarcode), barcode = shadowOf(rotated).getCreatedFromBitmap();
        // The rotated image is as wide as the source is high, which shows a quarter turn.
        assertEquals(barcode.getHeight(), rotated.getWidth());
        // Decodes the unrotated source, because the reader scans rows and the turned bars would
        // run along them.
        assertEquals(CARD, barcode(barcode));
    }

    /** Logs Louis, who has no linked card, in the way the login screen stores it: his token only. */
    private static void louisToken() {
        // Blocks for the first answer and stores only the token, so the app knows neither a card
        // nor a family name for this user.
        AppPrefs.INSTANCE.saveOAuthLoggedInAuthToken(OAuthManager.INSTANCE.postOAuthLoggedInPassword("louis.dubois@example.com", "Passw0rd!").blockingFirst());
    }

    /** The scan screen, opened straight away, handed a decoded code as the camera view hands it. */
    private static CardScanFragment scannedOnScanScreen(MainActivity a, String code) {
        // Opens the scan screen directly rather than through the no-card screen.
        NavigationManager.INSTANCE.goToCardScan(a.getSupportFragmentManager(), false);
        CardScanFragment scan = Screens.top(a, CardScanFragment.class);
        ((ZXingScannerView) scan.requireView().findViewById(R.id.scannerView)).setResultHandler(null);
        scan.handleResult(new Result(code, null, null, BarcodeFormat.CODE_128));
        return scan;
    }

    /**
     * Same private-field read as in the cancel test, wrapped for reuse in waiting lambdas.
     */
    private static Object scannerHandler(CardScanFragment scan) throws Exception {
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        return handler.get(scan.requireView().findViewById(R.id.scannerView));
    }

    /**
     * A logged-in user with only a token typing a number still gets the family-name dialog.
     */
    @Test
    public void tokenOnlyUserTypingACardNumberIsAskedTheName() {
        louisToken();
        MainActivity a = StandIn.mainScreen();
        typeCard(a, "2990000000028");
        AlertDialog d = StandIn.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertNotNull(d.findViewById(R.id.etFamilyName));
    }

    @Test
    public void scannerResumesWhenTheLinkedCardCannotBeFetched() throws Exception {
        Screens.claireToken();
        MainActivity a = StandIn.mainScreen();
        StandInServer server = StandIn.server();
        CardScanFragment scan = scannedOnScanScreen(a, CARD);
        StandIn.waitFor(ShadowAlertDialog::getLatestAlertDialog); // no stored last name: the link asks for it
        shadowOf(Looper.getMainLooper()).idle();
        // Counts requests from here, so only those made after the name is confirmed are searched
        // for the link call.
        int from = server.requests().size();
        confirmName("Martin");
        // The link succeeds; once its answer waits on the main looper, the card fetch that follows fails.
        StandIn.whileLooperPaused(() -> StandIn.answerQueued()
                && StandIn.requested(from, r -> r.startsWith("POST") && r.contains("/customer/current/loyaltyCard")));
        // The server goes down only after the link has been answered, so the link succeeds and the
        // card fetch after it fails.
        StandInServer.setUnavailable(true);
        try {
            assertSame(scan, StandIn.waitFor(() -> {
                // The lambda cannot throw checked exceptions, so reflective failures are rethrown
                // unchecked.
                try { return scannerHandler(scan); } catch (Exception e) { throw new IllegalStateException(e); }
            }));
        } finally {
            StandInServer.setUnavailable(false);
        }
    }

    @Test
    public void leavingTheNoCardScreenBeforeTheCardAnswersIsNoCrash() {
        louisToken();
        MainActivity a = StandIn.mainScreen();
        noCard(a);
        // Starts the card request, then the pop destroys the fragment before the answer can
        // arrive.
        Screens.top(a, CardNoCardFragment.class).getCardByLogin();
        a.getSupportFragmentManager().popBackStackImmediate();
        // Null means no exception reached the main thread when the late answer came in.
        assertNull(StandIn.mainThreadCrash());
    }

    @Test
    public void leavingTheScanScreenBeforeItsRequestsAnswerIsNoCrash() {
        MainActivity a = StandIn.mainScreen();
        scannedOnScanScreen(a, CARD);
        confirmName("Martin"); // a guest's look-up by number and name
        a.getSupportFragmentManager().popBackStackImmediate();
        assertNull(StandIn.mainThreadCrash());

        // Logging in at this point switches the next scan from the guest look-up to the logged-in
        // link.
        Screens.claireToken();
        scannedOnScanScreen(a, CARD); // a logged-in user's link
        a.getSupportFragmentManager().popBackStackImmediate();
        assertNull(StandIn.mainThreadCrash());
    }
}
