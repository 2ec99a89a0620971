package com.draratra.mytao;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
}
