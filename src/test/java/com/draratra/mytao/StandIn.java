package com.draratra.mytao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.draratra.mytao.data.BaseDTO;
import com.draratra.mytao.data.api.country.CountryManager;
import com.draratra.mytao.data.api.country.model.CountryModel;
import com.draratra.mytao.data.api.country.model.LanguageModel;
import com.draratra.mytao.data.api.menu.MenuManager;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.BaseAdapter;
import com.draratra.mytao.ui.main.MainActivity;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.StandInServer;

/**
 * The tests' link to the back-end stand-in, on the port that the build reserved and pointed the app at, and the steps
 * that the tests share: waiting on the main looper, a returning user's main screen, lists, the drawer menu, bottom sheets.
 */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {}

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(Integer.getInteger("stand-in.port"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        StandInServer.setUnavailable(false);
        return server;
    }

    /** Runs the main looper until the value is there (the app's calls answer on other threads), for 10 s at most. */
    public static <T> T waitFor(Supplier<T> value) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if ((v != null && !Boolean.FALSE.equals(v)) || System.nanoTime() > end) return v;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits, without running the main looper, until the condition holds (10 s at most): answers stay queued on the paused looper. */
    public static void whileLooperPaused(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether the started server has had a request, after the first `from` ones, that matches (its availability is left as it is). */
    public static boolean requested(int from, Predicate<String> request) {
        return server.requests().stream().skip(from).anyMatch(request);
    }

    /** Whether an answer observed on the main thread (an Rx task) waits on the main looper, which is not run. */
    public static boolean answerQueued() {
        MessageQueue q = Looper.getMainLooper().getQueue();
        synchronized (q) {
            for (Message m = ReflectionHelpers.getField(q, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
                if (m.getCallback() != null && m.getCallback().getClass().getName().contains("ScheduledRunnable")) return true;
        }
        return false;
    }

    /** Runs the main looper while the requests answer (10 s) and returns what an answer threw on the main thread. */
    public static Throwable mainThreadCrash() {
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = main.getUncaughtExceptionHandler();
        Throwable[] crash = {null};
        main.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            return waitFor(() -> crash[0]);
        } finally {
            main.setUncaughtExceptionHandler(before);
        }
    }

    /** A test step that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /** Collects what RxJava cannot deliver to a subscriber (on a device, the app's crash) while the step runs. */
    public static List<Throwable> undelivered(Step step) throws Exception {
        List<Throwable> out = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(out::add);
        try {
            step.run();
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
        return out;
    }

    /** Stores the stand-in's countries (in French) as the splash does and France in French as chosen; returns French. */
    public static LanguageModel storeFranceInFrench() {
        server();
        for (CountryModel c : CountryManager.INSTANCE.getCountries("fr").blockingFirst()) {
            TaoApp.Companion.getDatabase().countryDao().insertCountry(c);
            if (c.getIsoCode().equals("FR")) AppPrefs.INSTANCE.saveCountry(c);
        }
        LanguageModel fr = CountryManager.INSTANCE.getLanguages("FR").blockingFirst().get(0);
        AppPrefs.INSTANCE.saveLang(fr);
        return fr;
    }

    /** What the splash and tutorial leave for a returning user: France in French stored, a consent choice kept, the menu built; returns French. */
    public static LanguageModel returningUser() {
        LanguageModel fr = storeFranceInFrench();
        RuntimeEnvironment.getApplication().getSharedPreferences("OTConsent", Context.MODE_PRIVATE).edit().putLong("consent_date", 1L).commit();
        MenuManager.INSTANCE.init();
        return fr;
    }

    /** The main screen as it opens for a returning user. */
    public static MainActivity mainScreen() {
        returningUser();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lays the view out on a tall screen (1080 x 20000 px), so that a list binds all its rows and an endless one asks for its next page. */
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 20000);
    }

    /** A list's rows after a layout pass. */
    public static List<View> rows(RecyclerView rv) {
        layout(rv);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A MaterialRippleLayout hands its click listener to its single child. */
    public static void clickRipple(View ripple) {
        ((ViewGroup) ripple).getChildAt(0).performClick();
    }

    /** Opens the drawer with the toolbar's navigation button and clicks the entry with that title; returns its row. */
    public static View clickMenuEntry(MainActivity a, int titleRes) {
        Toolbar toolbar = a.findViewById(R.id.mainActivityToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        RecyclerView list = a.findViewById(R.id.menuFragmentRV);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        for (View row : rows(list)) {
            if (a.getString(titleRes).contentEquals(((TextView) row.findViewById(R.id.menuItemTitle)).getText())) {
                row.performClick();
                return row;
            }
        }
        throw new AssertionError("no menu entry " + a.getString(titleRes));
    }

    /** Clicks a row that opens a bottom-sheet list and, once it shows minRows rows, the row whose model matches. */
    @SuppressWarnings("unchecked")
    public static void choose(FragmentActivity activity, View row, int list, int minRows, Predicate<Object> which) {
        row.performClick();
        RecyclerView rv = waitFor(() -> {
            Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("javaClass");
            return sheet == null || sheet.getView() == null ? null : (RecyclerView) sheet.getView().findViewById(list);
        });
        waitFor(() -> rv.getChildCount() >= minRows);
        BaseAdapter<BaseDTO<?>, ?> adapter = (BaseAdapter<BaseDTO<?>, ?>) rv.getAdapter();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (which.test(adapter.getItems().get(rv.getChildAdapterPosition(child)).getModel())) {
                child.performClick();
                break;
            }
        }
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("javaClass") == null);
    }
}
