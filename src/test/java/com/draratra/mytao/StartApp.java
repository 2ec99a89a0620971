/*
 * start walks through the activities the app launches and calls show after each step. show first
 * runs the main looper for a full 10 s, because a supplier of false never satisfies waitFor. It
 * then prints the texts from collectTexts and the top fragment from current, and draws the decor
 * view to a numbered PNG. The static shots counter grows with each show call, so the file names
 * keep the order of capture.
 */
package com.draratra.mytao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.draratra.mytao.ui.ftu.FTUActivity;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.splash.SplashActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host part, not a test: runs the app under Robolectric from its launcher activity with the
 * back-end stand-in, follows the activities it starts until the main screen shows, and for each screen prints its
 * activity, visible fragment and texts and saves a PNG under target/screens. On the first-run tutorial it does what
 * a user does: goes to the last page, picks the first country and validates; on the main screen it accepts the consent banner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server must be listening before the splash makes its first request.
        StandIn.server();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(activity);
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        // Each pass takes the intent the current activity started and builds the next activity
        // from it, so extras carry over, until a MainActivity comes up.
        while (!(activity instanceof MainActivity)) {
            Activity current = activity;
            // getNextStartedActivity removes the intent it returns, unlike peek, so a later pass
            // cannot pick up the same intent again.
            Intent next = StandIn.waitFor(() -> shadowOf(current).getNextStartedActivity());
            // asSubclass throws if the named component is not an Activity.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            show(activity);
            if (activity instanceof FTUActivity) {
                Activity ftu = activity;
                // Each tap on the next-page button is followed by 10 s of looper time, until the
                // country page's view is in the hierarchy.
                while (activity.findViewById(R.id.countryFragmentSelectCountryView) == null) {
                    activity.findViewById(R.id.ftuActivityNextPage).performClick();
                    StandIn.waitFor(() -> false);
                }
                activity.findViewById(R.id.countryFragmentSelectCountryView).performClick();
                // The last added fragment is taken to be the country list, and the wait ends once
                // its view holds the RecyclerView.
                RecyclerView countries = StandIn.waitFor(() -> current(ftu).getView() == null ? null : current(ftu).getView().findViewById(R.id.selectCountryFragmentRV));
                StandIn.waitFor(() -> countries.getChildCount() > 0);
                countries.getChildAt(0).performClick();
                // A stored current language is used as the sign that the country pick has been
                // handled.
                StandIn.waitFor(() -> com.draratra.mytao.data.prefs.AppPrefs.INSTANCE.getCurrentLang() != null);
                show(activity);
                // Validating starts the next activity, which the loop's next pass picks up.
                activity.findViewById(R.id.countryFragmentValidate).performClick();
            }
        }
        // Together with the wait inside show, this gives the main screen 20 s of looper time
        // before it is captured.
        StandIn.waitFor(() -> false);
        show(activity);
        // Only a dialog that is still showing is answered; the positive button is taken as "accept
        // all".
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("DIALOG consent banner: accept all");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            show(activity);
        }
    }

    /**
     * Returns the last fragment in the manager's list, or null when there is none; the cast
     * requires a FragmentActivity.
     */
    private static Fragment current(Activity activity) {
        java.util.List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /**
     * Numbers the screenshots in order, so the first capture of the splash becomes
     * "1-SplashActivity.png".
     */
    private static int shots;

    private static void show(Activity activity) throws Exception {
        StandIn.waitFor(() -> false);
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Fragment fragment = current(activity);
        System.out.println("SCREEN " + activity.getClass().getSimpleName()
                + (fragment != null ? " / " + fragment.getClass().getSimpleName() : "") + ": " + texts);
        // Measuring and laying out at exactly 1080 x 1920 fixes the screenshot size, whatever
        // screen size the runner sets up.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the run.
        File file = new File("target/screens/" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens on the first capture; later calls find it already there.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    /**
     * Walks the tree depth first and skips a view that is not VISIBLE along with its whole
     * subtree; a button labelled OK adds "[OK] ".
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out so that blank fields do not add "[] ".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
