/*
 * Drives the splash through a start-up blocked by remote config and then released. With the block
 * key on and the fetch interval passed, the splash, once its video completes, shows the outage
 * dialog fragment and starts no activity. Turning the key off, passing the interval again and
 * pausing and resuming the splash makes it start the first-run tutorial and drop the dialog. The
 * finally block leaves the key off and refetched so other tests start unblocked.
 */
package com.draratra.mytao.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;
import androidx.fragment.app.FragmentManager;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager;
import com.draratra.mytao.ui.delestage.DelestageFragment;
import com.draratra.mytao.ui.ftu.FTUActivity;
import com.draratra.mytao.ui.splash.SplashActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.server.StandInServer;

/** The splash: remote config blocks start-up, then lets it go. */
@RunWith(RobolectricTestRunner.class)
public class BlockedStartupTest {
    /**
     * Remote config key that the server answers for the block flag.
     */
    private static final String BLOCK = "block_startup_app";

    /** Remote config is fetched at most once per 1800 s (the app fetched once as it started). */
    private static void passFetchInterval(Duration by) {
        // Advances the paused main looper's clock, so time-based intervals elapse without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(by);
    }

    @Test
    public void blockedStartupShowsOutageUntilConfigAllowsIt() {
        StandIn.server();
        StandInServer.setRemoteConfig(BLOCK, "true");
        try {
            passFetchInterval(Duration.ofDays(1)); // past the fetch that the app made as it started
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
            SplashActivity splash = controller.get();
            FragmentManager fm = splash.getSupportFragmentManager();
            // Calls the video's completion listener directly, so the splash goes on as if its
            // video had ended.
            shadowOf((VideoView) splash.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);

            // The dialog fragment is looked up by its simple class name, used as its tag.
            DelestageFragment outage = StandIn.waitFor(() -> (DelestageFragment) fm.findFragmentByTag(DelestageFragment.class.getSimpleName()));
            assertTrue(outage.getDialog().isShowing());
            // The supplier never succeeds, so this lets pending work run for the whole wait before
            // the next check.
            StandIn.waitFor(() -> false);
            assertNull(shadowOf(splash).peekNextStartedActivity()); // no loading while blocked

            StandInServer.setRemoteConfig(BLOCK, "false");
            passFetchInterval(Duration.ofSeconds(1800));
            controller.pause().resume(); // the splash re-checks remote config on resume

            // peekNextStartedActivity leaves the intent in place, so each poll sees the same
            // intent once started.
            Intent next = StandIn.waitFor(() -> shadowOf(splash).peekNextStartedActivity());
            assertEquals(FTUActivity.class.getName(), next.getComponent().getClassName());
            assertNull(fm.findFragmentByTag(DelestageFragment.class.getSimpleName()));
            // Destroys the splash so it does not outlive the test.
            controller.destroy();
        } finally {
            StandInServer.setRemoteConfig(BLOCK, "false");
            passFetchInterval(Duration.ofSeconds(1800));
            TaoRemoteConfigManager.INSTANCE.getRemoteConfigInstance().fetchAndActivate(); // leave start-up unblocked
        }
    }
}
