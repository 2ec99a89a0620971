package com.draratra.mytao.catalog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.ui.main.MainActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app's main screen in France/French against the stand-in, and reads what it shows. */
final class Shop {
    static final String DOMAIN = "https://www.shop.example";

    private Shop() {}

    static MainActivity open() {
        MainActivity.Companion.setCategories(null);
        return StandIn.mainScreen();
    }

    /** Like open, but keeps the activity's controller, for a test that sends the app to the background or closes it. */
    static ActivityController<MainActivity> start() {
        MainActivity.Companion.setCategories(null);
        StandIn.returningUser();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Like StandIn.waitFor, but lets the clock run too (layout frames, delayed posts). */
    static <T> T waitFor(Supplier<T> value) {
        return StandIn.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return value.get();
        });
    }

    /** Waits for the condition; fails the test with the given words if it never holds. */
    static void until(String what, Supplier<Boolean> condition) {
        if (!Boolean.TRUE.equals(waitFor(condition))) throw new AssertionError("never happened: " + what);
    }

    /** Lets pending answers and posts arrive (half a second of app time). */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static <F extends Fragment> F top(MainActivity a, Class<F> type) {
        F found = waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer);
            return type.isInstance(f) && f.getView() != null ? type.cast(f) : null;
        });
        if (found == null) throw new AssertionError("never shown: " + type.getSimpleName());
        return found;
    }

    static RecyclerView list(Fragment f, int id) {
        return f.requireView().findViewById(id);
    }

    /** The text of the given view in each row bound now, in adapter order. */
    static List<String> rows(RecyclerView rv, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null) out.add(((TextView) h.itemView.findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** Taps the row whose text is the given one (the RecyclerView lays rows out as the screen does). */
    static void tapRow(RecyclerView rv, int textId, String text) {
        View row = waitFor(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                View v = rv.getChildAt(i);
                if (text.equals(((TextView) v.findViewById(textId)).getText().toString())) return v;
            }
            return null;
        });
        if (row == null) throw new AssertionError("no row " + text);
        row.performClick();
    }
}
