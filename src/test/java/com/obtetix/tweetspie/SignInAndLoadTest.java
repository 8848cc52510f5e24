/*
 * Takes sign-in through AuthActivity's WebView against TwitterStub and covers the sign-in screen's
 * error paths. It then checks what a timeline load stores: retweets under the status they retweet,
 * at most three pages, a stop at the newest stored status, and a refresh only when the data is
 * stale. The last test exercises TweetsDatabase.insertInto on its own.
 */
package com.obtetix.tweetspie;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtetix.tweetspie.database.TweetsDatabase;
import com.obtetix.tweetspie.fragments.LoadingFragment;
import com.obtetix.tweetspie.model.TweetsObject;
import com.obtetix.tweetspie.utils.Const;
import com.obtetix.tweetspie.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import twitterstub.TwitterStub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInAndLoadTest extends AppHarness {

    /** Opens AuthActivity, taps authorize and lets Twitter redirect to the given callback. */
    private AuthActivity signInThroughTwitter(String callback) throws Exception {
        // Idles once so that the work the screen posts while starting is done before the button is
        // tapped.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        WebView web = (WebView) auth.findViewById(R.id.webview_auth);
        auth.findViewById(R.id.btn_authorize).performClick();
        settle();
        assertEquals(View.VISIBLE, web.getVisibility());

        // Opens the URL the WebView was given, with redirects off, so the Location header carries
        // the callback URL that TwitterStub answers with.
        HttpURLConnection approval = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        approval.setInstanceFollowRedirects(false);
        String redirect = approval.getHeaderField("Location");
        // Passes a callback to the WebViewClient as a navigation would. Null uses the real
        // redirect, while a given URL replaces it, as with a forged verifier. The client must
        // claim the URL by returning true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                callback == null ? redirect : callback));
        shadowOf(getMainLooper()).idle();
        return auth;
    }

    @Test
    public void signInStoresTheAccountAndShowsLoading() throws Exception {
        startTwitter(status(101, 10, 3, 0, 1));
        AuthActivity auth = signInThroughTwitter(null);
        // These are the same four values that signIn writes directly in the other tests.
        assertEquals(TwitterStub.ACCESS_TOKEN, Utils.getStringFromPrefs(context, "oauth_token"));
        assertEquals(TwitterStub.ACCESS_SECRET, Utils.getStringFromPrefs(context, "oauth_token_secret"));
        assertEquals(TwitterStub.ACCOUNT_ID, Utils.getLongFromPrefs(context, "uid"));
        assertEquals("@pie_eater", Utils.getStringFromPrefs(context, "username"));
        // The loading fragment has replaced the sign-in content in the same container.
        assertTrue(auth.getSupportFragmentManager().findFragmentById(R.id.layout_auth) instanceof LoadingFragment);
    }

    @Test
    public void signInMistakes() throws Exception {
        startTwitter();
        // A verifier that Twitter did not issue ends with the authentication alert, and no token
        // is saved.
        AuthActivity refused = signInThroughTwitter("oauth://t4jsample?oauth_token=x&oauth_verifier=forged");
        assertTrue(shows(refused, context.getString(R.string.toast_authentification_error)));
        assertNull(Utils.getStringFromPrefs(context, "oauth_token"));

        Crouton.cancelAllCroutons();
        // With TwitterStub stopped, a new AuthActivity cannot reach Twitter while starting and
        // shows this message at once.
        twitter.stop();
        AuthActivity unreachable = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertTrue(shows(unreachable, "There seems to be a problem with Twitter :/"));

        // With no active network, the screen shows the no-connection text on its button and leaves
        // the button without a click listener.
        shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        TextView offline = (TextView) Robolectric.buildActivity(AuthActivity.class).setup().get()
                .findViewById(R.id.btn_authorize);
        assertEquals("No Internet Connection", offline.getText().toString());
        assertTrue(!offline.hasOnClickListeners());
    }

    @Test
    public void firstLoadStoresRetweetedStatusesAndOpensMain() throws Exception {
        // Sets up 101 by user 10 with 3 retweets, 102 by user 20 with none, and 103, user 30's
        // retweet of status 90 by user 40, which has 7 retweets.
        startTwitter(status(101, 10, 3, 0, 5), status(102, 20, 0, 0, 4),
                retweet(103, 30, status(90, 40, 7, 2, 6)));
        AuthActivity auth = signInThroughTwitter(null);

        // The text reading page 3 means onProgressUpdate ran three times during this load.
        assertEquals("Loading page 3 of 3",
                ((TextView) auth.findViewById(R.id.txt_loading)).getText().toString());
        Set<String> stored = new TreeSet<>();
        for (TweetsObject tweet : new TweetsDatabase(context).getAllRecords()) {
            stored.add(tweet.getStatusId() + (tweet.isRT() ? " RT @" : " @") + tweet.getScreenName());
        }
        // Status 102, with no retweets, is missing from the records. The retweet is stored under
        // id 90 and author u40 with the RT flag, not under 103 by u30.
        assertEquals("[101 @u10, 90 RT @u40]", stored.toString());
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void staleTimelineIsRefreshedFreshOneIsNot() throws Exception {
        // The first start stores 101 with 3 retweets and sets the timestamp. TwitterStub is then
        // restarted with more retweets on 101 and a new status 102.
        signIn(status(101, 10, 3, 0, 2));
        startMain();
        startTwitter(status(101, 10, 50, 0, 2), status(102, 20, 5, 0, 1));
        // The second start falls inside MIN_UPDATE_INTERVAL, so it loads nothing and shows only
        // the stored 101.
        assertEquals(Arrays.asList("@u10 Tweet 101"), rows(startMain()));

        // Moving the timestamp back one second beyond the interval makes the next start load
        // again.
        Utils.setLongToPrefs(context, "timeline_timestamp",
                System.currentTimeMillis() - Const.MIN_UPDATE_INTERVAL - 1000);
        MainActivity stale = startMain();
        TextView progress = (TextView) stale.findViewById(R.id.txt_progress);
        // After the refresh, the header keeps its last text but is hidden. Only one page was
        // reported.
        assertEquals("Loading page 1 of 3", progress.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(Arrays.asList("@u20 Tweet 102", "@u10 Tweet 101"), rows(stale));
        // Loading stopped at the newest stored status, so its old count stays.
        assertEquals(3, new TweetsDatabase(context).getAllRecords().get(0).getNumberOfRetweets());
    }

    @Test
    public void loadReadsThreePagesAtMostAndReportsFailure() throws Exception {
        signIn(statuses(700));
        startMain();
        List<TweetsObject> stored = new TweetsDatabase(context).getAllRecords();
        // Of 700 statuses with ids 1000 to 1699, only the 600 with ids from 1100 upward are kept,
        // which is 200 per page over three pages.
        assertEquals(600, stored.size());
        for (TweetsObject tweet : stored) {
            assertTrue(tweet.getStatusId() >= 1100);
        }

        twitter.stop();
        // A zero timestamp forces a load. With TwitterStub stopped, that load fails and shows the
        // timeline error.
        Utils.setLongToPrefs(context, "timeline_timestamp", 0);
        assertTrue(shows(startMain(), context.getString(R.string.toast_timeline_error)));
    }

    @Test
    public void aNewStatusOnAFullCacheKeepsTheCachedOnes() {
        TweetsDatabase database = new TweetsDatabase(context);
        // Timelines come newest first: a full cache of 600 statuses, then one newer status.
        int[][] loads = {{600, 1}, {601, 601}};
        for (int[] load : loads) {
            ArrayList<TweetsObject> timeline = new ArrayList<>();
            // Each load lists ids from load[0] down to load[1]. The first inserts 600 statuses and
            // the second only id 601, and all 601 must remain.
            for (int id = load[0]; id >= load[1]; id--) {
                TweetsObject tweet = new TweetsObject();
                tweet.setStatusId(id);
                tweet.setMediaUrl("");
                timeline.add(tweet);
            }
            database.insertInto(timeline);
        }
        assertEquals(601, database.getAllRecords().size());
    }
}
