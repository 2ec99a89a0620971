package com.draratra.mytao.main;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.menu.MenuManager;
import com.draratra.mytao.ui.main.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the main-screen tests: start MainActivity as the app does, read the screen on top, use the drawer. */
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
        RuntimeEnvironment.getApplication().getSharedPreferences("OTConsent", 0).edit()
                .putInt("C0002", status).putInt("C0003", status).putInt("C0004", status)
                .putLong("consent_date", 1L).commit();
    }

    static Fragment top(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer);
    }

    static <T extends Fragment> T waitForTop(MainActivity a, Class<T> type) {
        return type.cast(StandIn.waitFor(() -> type.isInstance(top(a)) ? top(a) : null));
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 5000);
    }

    /** Opens the drawer with the toolbar's navigation button and clicks the entry with that title; returns its row. */
    static View clickMenuEntry(MainActivity a, int titleRes) {
        Toolbar toolbar = a.findViewById(R.id.mainActivityToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        RecyclerView list = a.findViewById(R.id.menuFragmentRV);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() > 0);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (a.getString(titleRes).contentEquals(((TextView) row.findViewById(R.id.menuItemTitle)).getText())) {
                row.performClick();
                return row;
            }
        }
        throw new AssertionError("no menu entry " + a.getString(titleRes));
    }

    /** A MaterialRippleLayout hands its click listener to its single child. */
    static void clickRipple(View ripple) {
        ((ViewGroup) ripple).getChildAt(0).performClick();
    }
}
