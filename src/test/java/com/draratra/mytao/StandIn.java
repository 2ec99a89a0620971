package com.draratra.mytao;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.draratra.mytao.data.BaseDTO;
import com.draratra.mytao.data.api.country.CountryManager;
import com.draratra.mytao.data.api.country.model.CountryModel;
import com.draratra.mytao.data.api.country.model.LanguageModel;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.BaseAdapter;
import java.util.function.Predicate;
import java.util.function.Supplier;
import stubs.server.StandInServer;

/** The tests' link to the back-end stand-in, on the port that the build reserved and pointed the app at. */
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
