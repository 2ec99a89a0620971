/*
 * Runs the app's first launch under Robolectric with the StandIn server up, and checks that the
 * splash hands over to the tutorial after storing the fetched countries.
 */
package com.draratra.mytao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;
import com.draratra.mytao.ui.ftu.FTUActivity;
import com.draratra.mytao.ui.splash.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void firstRunEndsInTutorialWithCountriesStored() {
        StandIn.server();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        VideoView video = splash.findViewById(R.id.videoView);
        // The test fires the video's completion listener itself, which is the event that moves the
        // splash on.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        // The tutorial is started only after answers that arrive on other threads, so the main
        // looper is run until an intent is queued.
        Intent next = StandIn.waitFor(() -> shadowOf(splash).peekNextStartedActivity());
        assertEquals(FTUActivity.class.getName(), next.getComponent().getClassName());
        // A non-empty country table shows that the splash saved what the server returned.
        assertFalse(TaoApp.Companion.getDatabase().countryDao().getAll().isEmpty());
        controller.destroy();
    }
}
