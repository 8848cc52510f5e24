/*
 * Base for the Robolectric tests. It builds statuses in Twitter's v1.1 JSON format, writes them to
 * a temporary file, starts TwitterStub over that file, and stores the account the same way sign-in
 * does. It then starts activities and drives the paused main looper. Task results reach the UI
 * only when the looper runs, so tests call idle or settle after each action, and await polls for
 * work that happens outside the looper. Each test ends by stopping TwitterStub and cancelling
 * alerts, so nothing carries over to the next test.
 */
package com.obtetix.tweetspie;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obtetix.tweetspie.model.TweetsObject;
import com.obtetix.tweetspie.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import twitterstub.TwitterStub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: statuses for the Twitter stand-in, a signed-in account, and waiting for the
 * app's background tasks while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * The Robolectric application, which is the same object the app casts to MainApp. Its
     * preferences and database start empty for every test.
     */
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by startTwitter and left null in tests that never start it, which is why stopTwitter
     * checks it.
     */
    protected TwitterStub twitter;

    @Before
    public void runTasksInTurn() {
        // AsyncTasks run to their end when started; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopTwitter() {
        // Clears pending alerts before the next test starts new activities.
        Crouton.cancelAllCroutons();
        if (twitter != null) {
            twitter.stop();
        }
    }

    /** A status in Twitter's v1.1 format by user "u" + userId, hoursAgo old. */
    protected static JsonObject status(long id, long userId, int retweets, int favorites, int hoursAgo) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss +0000 yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        user.addProperty("name", "User " + userId);
        user.addProperty("screen_name", "u" + userId);
        user.addProperty("profile_image_url", "file:///avatars/u" + userId + "_normal.png");
        user.addProperty("created_at", "Mon Jan 02 10:00:00 +0000 2012");
        JsonObject status = new JsonObject();
        status.addProperty("id", id);
        status.addProperty("text", "Tweet " + id);
        // created_at is the current time minus hoursAgo hours, formatted in UTC to match the fixed
        // +0000, so hoursAgo 2 gives a time two hours before the test runs. The long literal keeps
        // the multiplication from overflowing int.
        status.addProperty("created_at", format.format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L)));
        status.add("user", user);
        status.addProperty("retweet_count", retweets);
        status.addProperty("favorite_count", favorites);
        return status;
    }

    /** A retweet of original by retweeter, as it shows in the home timeline. */
    protected static JsonObject retweet(long id, long retweeterId, JsonObject original) {
        // The retweeter's wrapper copies the retweet count of the status it retweets, has no
        // favourites, and is dated now.
        JsonObject status = status(id, retweeterId, original.get("retweet_count").getAsInt(), 0, 0);
        status.add("retweeted_status", original);
        return status;
    }

    protected void startTwitter(JsonObject... statuses) throws IOException {
        JsonArray array = new JsonArray();
        for (JsonObject status : statuses) {
            array.add(status);
        }
        // The file is deleted when the JVM exits. TwitterStub.start serves the statuses read from
        // it.
        File file = File.createTempFile("statuses", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        twitter = TwitterStub.start(file);
    }

    /** Statuses 1000, 1001, ... of as many users, each retweeted once. */
    protected static JsonObject[] statuses(int count) {
        JsonObject[] statuses = new JsonObject[count];
        for (int i = 0; i < count; i++) {
            // For example, statuses(3) gives ids 1000, 1001 and 1002 by users 0, 1 and 2. Each is
            // one hour old, with one retweet and no favourites.
            statuses[i] = status(1000 + i, i, 1, 0, 1);
        }
        return statuses;
    }

    /** Starts the stand-in with these statuses and signs its account in, as AuthActivity stores it. */
    protected void signIn(JsonObject... statuses) throws IOException {
        startTwitter(statuses);
        // With these four preferences set, MainActivity opens the timeline instead of redirecting
        // to AuthActivity, which withoutTokenOpensSignIn shows from the other side.
        Utils.setStringToPrefs(context, "oauth_token", TwitterStub.ACCESS_TOKEN);
        Utils.setStringToPrefs(context, "oauth_token_secret", TwitterStub.ACCESS_SECRET);
        Utils.setLongToPrefs(context, "uid", TwitterStub.ACCOUNT_ID);
        Utils.setStringToPrefs(context, "username", "@" + TwitterStub.ACCOUNT_SCREEN_NAME);
    }

    /** Starts MainActivity as the launcher does and lets it settle, row drawers included. */
    protected MainActivity startMain() {
        // setup takes the activity through create, start and resume. A refresh started there has
        // its result delivered by settle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Runs the main looper for two seconds, long enough for the app's animations. */
    protected static void settle() {
        // idleFor advances the looper's clock by two seconds and runs everything due in that time,
        // delayed posts included, without waiting in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The tweets the top tweets list shows, as "@user text". */
    protected static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list_top_tweets);
        List<String> rows = new ArrayList<>();
        // i starts after the header rows, so it is a list position. getAdapter returns the adapter
        // that wraps the headers, so getItem(i) gives the tweet and getCount includes the headers.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            TweetsObject tweet = (TweetsObject) list.getAdapter().getItem(i);
            rows.add("@" + tweet.getScreenName() + " " + tweet.getStatus());
        }
        return rows;
    }

    /** The shown row of the tweet at this adapter position. */
    protected static View row(MainActivity main, int position) {
        // Idles first so that pending layout and adapter changes are applied before the children
        // are read.
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.list_top_tweets);
        // Converts an adapter position to a child index by adding the headers and subtracting the
        // first visible position. With one header and the list at the top, tweet 2 is child 3, and
        // getChildAt gives null for a row off screen.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    protected static int drawerVisibility(MainActivity main, int position) {
        return row(main, position).findViewById(R.id.linear_list_tweet_drawer).getVisibility();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void await(BooleanSupplier condition) {
        // Uses a real ten-second deadline because the condition depends on work outside the
        // looper. Idling between checks delivers any results that have already arrived.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a TextView with this text is shown anywhere in the activity, as Croutons are. */
    protected static boolean shows(Activity activity, String text) {
        shadowOf(getMainLooper()).idle();
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        // Searches the whole view tree depth first and stops at the first TextView whose text has
        // the same characters. contentEquals ignores any spans in the text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
