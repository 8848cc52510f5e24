/*
 * Checks the launch paths. Without a stored token, MainActivity hands over to AuthActivity and
 * finishes. With a signed-in account, it shows the stored timeline. Starting a screen records its
 * name on the shared global tracker.
 */
package com.obtetix.tweetspie;

import android.content.Intent;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppHarness {

    @Test
    public void withoutTokenOpensSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withTokenShowsTheTimeline() throws Exception {
        signIn(status(101, 10, 5, 0, 1), status(102, 20, 9, 0, 1), status(103, 30, 0, 0, 1));
        MainActivity main = startMain();
        // Status 103 has no retweets and does not appear. Status 102, with 9 retweets, comes
        // before 101, with 5.
        assertEquals(Arrays.asList("@u20 Tweet 102", "@u10 Tweet 101"), rows(main));
    }

    @Test
    public void screensReportToTheGlobalTracker() throws Exception {
        startTwitter();
        Robolectric.buildActivity(AuthActivity.class).setup();
        Tracker tracker = ((MainApp) context).getTracker(MainApp.TrackerName.GLOBAL_TRACKER);
        // "&cd" is the screen name parameter on the tracker, here set to AuthActivity's full class
        // name.
        assertEquals("com.obtetix.tweetspie.AuthActivity", tracker.get("&cd"));
    }
}
