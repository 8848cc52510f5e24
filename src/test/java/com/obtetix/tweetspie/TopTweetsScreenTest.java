/*
 * Runs MainActivity on TwitterStub data and checks the top tweets screen. It covers which tweets
 * make the list and in what order, the rule that only one row drawer is open, retweet and
 * favourite round trips and refusals, hiding and restoring users through the navigation drawer,
 * that drawer's settings and logout, and taps on media and links. Rows are read through AppHarness
 * helpers that translate adapter positions into list children.
 */
package com.obtetix.tweetspie;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtetix.tweetspie.database.TweetsDatabase;
import com.obtetix.tweetspie.model.TweetsObject;
import com.obtetix.tweetspie.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopTweetsScreenTest extends AppHarness {

    @Test
    public void listFiltersRanksAndKeepsTheTop21() throws Exception {
        List<JsonObject> statuses = new ArrayList<>();
        for (int user = 1; user <= 22; user++) {
            // Users 1 to 22 each post one tweet with 11 to 32 retweets, from tweet 201 with 11 to
            // tweet 222 with 32.
            statuses.add(status(200 + user, user, 10 + user, 0, 0));
        }
        // User 50 posts three tweets with many retweets and user 70 posts one. User 60 retweets
        // user 61's tweet 150, which has 90 retweets, giving 27 statuses in all.
        statuses.add(status(301, 50, 100, 0, 0));
        statuses.add(status(302, 50, 99, 0, 0));
        statuses.add(status(303, 50, 98, 0, 0));
        statuses.add(status(304, 70, 95, 0, 0));
        statuses.add(retweet(305, 60, status(150, 61, 90, 0, 0)));
        signIn(statuses.toArray(new JsonObject[0]));
        // Before the list is built, user 1 is marked as interacted by display name, and user 70 is
        // hidden by id.
        Utils.setInteractedUser(context, "User 1");
        TweetsObject hidden = new TweetsObject();
        hidden.setUserId(70);
        Utils.hideUser(context, hidden);

        List<String> rows = rows(startMain());
        // User 50 loses one tweet, user 70 is hidden and the retweeted tweet 150 is off by
        // default. That leaves 24 candidates, of which 21 are kept.
        assertEquals(21, rows.size());
        // Two tweets per user, the first two stored, whatever their rank.
        assertEquals(Arrays.asList("@u50 Tweet 302", "@u50 Tweet 303"), rows.subList(0, 2));
        assertFalse(rows.contains("@u50 Tweet 301"));
        // The interacted user's tweet counts double, so it stays and the next lowest go.
        assertTrue(rows.contains("@u1 Tweet 201"));
        assertFalse(rows.contains("@u2 Tweet 202"));
        assertFalse(rows.toString().contains("@u70") || rows.toString().contains("@u61"));
        // Hiding user 70 leaves user 7, whose id is part of 70's.
        assertTrue(rows.contains("@u7 Tweet 207"));

        // Turning on rt_from_friends brings in tweet 150 under its author u61, third after user
        // 50's two rows.
        Utils.setBooleanToPrefs(context, "rt_from_friends", true);
        assertEquals("@u61 Tweet 150", rows(startMain()).get(2));
    }

    /** Taps the row of the tweet at this adapter position, as a user does, and lets it settle. */
    private static void tap(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.list_top_tweets);
        // performItemClick takes a list position, so the header count is added: adapter row 2
        // becomes list position 3.
        list.performItemClick(row(main, position), position + list.getHeaderViewsCount(), 0);
        settle();
    }

    @Test
    public void firstRowDrawerOpensOnFirstStartAndATapOpensThatRow() throws Exception {
        signIn(status(101, 10, 9, 0, 0), status(102, 20, 5, 0, 0), status(103, 30, 1, 0, 0));
        MainActivity first = startMain();
        // On the first start, row 0's drawer opens by itself. Tapping row 2 opens that row's
        // drawer and closes row 0's.
        assertEquals(View.VISIBLE, drawerVisibility(first, 0));
        tap(first, 2);
        assertEquals(View.VISIBLE, drawerVisibility(first, 2));
        assertEquals(View.GONE, drawerVisibility(first, 0));

        MainActivity next = startMain();
        // A later start opens no drawer by itself. From then on, each tap closes the drawer opened
        // before it.
        assertEquals(View.GONE, drawerVisibility(next, 0));
        tap(next, 1);
        assertEquals(View.VISIBLE, drawerVisibility(next, 1));
        tap(next, 2);
        assertEquals(View.VISIBLE, drawerVisibility(next, 2));
        assertEquals(View.GONE, drawerVisibility(next, 1));
    }

    @Test
    public void anOpenDrawerInARecycledRowActsOnThatRowsTweet() throws Exception {
        // Uses 21 rows, more than fit on screen, so scrolling recycles row views.
        signIn(statuses(21));
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.list_top_tweets);
        // Scrolling down brings row 0's view, its drawer open, back for a later row.
        for (int i = 0; i < 6; i++) {
            // scrollListBy moves the list by pixels. Idling between steps lets the list lay out
            // and recycle views.
            list.scrollListBy(100);
            shadowOf(getMainLooper()).idle();
        }
        View open = null;
        // Keeps the last child whose drawer is visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            View drawer = list.getChildAt(i).findViewById(R.id.linear_list_tweet_drawer);
            if (drawer != null && drawer.getVisibility() == View.VISIBLE) {
                open = list.getChildAt(i);
            }
        }
        // The tweet is read from the position that view now shows, not from row 0. Each status
        // starts with one retweet, so a count of 2 shows the retweet reached that tweet.
        TweetsObject shown = (TweetsObject) list.getItemAtPosition(list.getPositionForView(open));
        open.findViewById(R.id.txt_list_tweet_retweet).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, twitter.status(shown.getStatusId()).get("retweet_count").getAsInt());
    }

    /** Whether the button shows this drawable and can be pressed. */
    private static String button(MainActivity main, int id) {
        // Reads row 0, where the left compound drawable's resource id names the icon.
        TextView button = (TextView) row(main, 0).findViewById(id);
        int icon = shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
        return main.getResources().getResourceEntryName(icon) + " " + button.getText()
                + (button.isEnabled() ? " enabled" : " disabled");
    }

    @Test
    public void retweetAndFavouriteReachTwitterTheRowAndTheDatabase() throws Exception {
        signIn(status(101, 10, 4, 6, 0));
        MainActivity main = startMain();
        row(main, 0).findViewById(R.id.txt_list_tweet_retweet).performClick();
        shadowOf(getMainLooper()).idle();
        row(main, 0).findViewById(R.id.txt_list_tweet_favorite).performClick();
        shadowOf(getMainLooper()).idle();

        // On Twitter, retweets go from 4 to 5 and favourites from 6 to 7. The row shows the
        // pressed icons, the new counts and disabled buttons, and the author is recorded as
        // interacted.
        assertEquals(5, twitter.status(101).get("retweet_count").getAsInt());
        assertEquals(7, twitter.status(101).get("favorite_count").getAsInt());
        assertEquals("ic_action_retweet_pressed 5 disabled", button(main, R.id.txt_list_tweet_retweet));
        assertEquals("ic_action_favorite_pressed 7 disabled", button(main, R.id.txt_list_tweet_favorite));
        assertTrue(Utils.getStringFromPrefs(context, "interacted_users").contains("User 10"));

        // A new activity built from the database shows the same state, so both the counts and the
        // marks were stored.
        MainActivity rebuilt = startMain();
        assertEquals("ic_action_retweet_pressed 5 disabled", button(rebuilt, R.id.txt_list_tweet_retweet));
        assertEquals("ic_action_favorite_pressed 7 disabled", button(rebuilt, R.id.txt_list_tweet_favorite));
    }

    @Test
    public void refusalShowsAnAlertAndLeavesTheRowUsable() throws Exception {
        JsonObject retweeted = status(101, 10, 4, 6, 0);
        // The status is already retweeted by the account, and the test expects Twitter to refuse a
        // second retweet.
        retweeted.addProperty("retweeted", true);
        signIn(retweeted);
        MainActivity main = startMain();
        row(main, 0).findViewById(R.id.txt_list_tweet_retweet).performClick();
        assertTrue(shows(main, main.getString(R.string.toast_twitter_refused)));
        // After the refused alert, the button shows the unpressed icon and the old count of 4, and
        // it is enabled again.
        assertEquals("ic_action_retweet 4 enabled", button(main, R.id.txt_list_tweet_retweet));
    }

    /** The navigation drawer's listener, which DrawerLayout calls once the drawer has settled. */
    private static DrawerLayout.DrawerListener navigation(MainActivity main) throws Exception {
        // Reads DrawerLayout's private listener by reflection, so the tests can call
        // onDrawerOpened and onDrawerClosed directly without animating the drawer.
        Field listener = DrawerLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (DrawerLayout.DrawerListener) listener.get(main.findViewById(R.id.drawer_main));
    }

    @Test
    public void hiddenUsersLeaveTheListUntilShownAgain() throws Exception {
        signIn(status(101, 10, 9, 0, 0), status(102, 10, 8, 0, 0), status(103, 20, 1, 0, 0));
        MainActivity main = startMain();
        // Hiding user 10 from row 0 removes both of that user's tweets at once.
        row(main, 0).findViewById(R.id.txt_list_tweet_hide_user).performClick();
        assertEquals(Arrays.asList("@u20 Tweet 103"), rows(main));

        View drawer = main.findViewById(R.id.left_drawer);
        // Calls the listener as if the drawer had opened, then taps the hidden users entry.
        navigation(main).onDrawerOpened(drawer);
        main.findViewById(R.id.txt_drawer_hidden_users).performClick();
        shadowOf(getMainLooper()).idle();
        ListView hidden = (ListView) main.findViewById(R.id.list_drawer_hidden_users);
        assertEquals(View.VISIBLE, hidden.getVisibility());
        assertEquals("@u10", ((TextView) hidden.getChildAt(0).findViewById(R.id.txt_list_tweet_user)).getText().toString());

        // Tapping add on the only hidden user empties the list, and the stored black list then
        // reads as null.
        hidden.getChildAt(0).findViewById(R.id.img_list_tweet_add).performClick();
        assertEquals(0, hidden.getAdapter().getCount());
        assertNull(Utils.getStringFromPrefs(context, "black_list"));
        // The main list changes only when the drawer closes, which brings back all three tweets.
        navigation(main).onDrawerClosed(drawer);
        assertEquals(3, rows(main).size());
    }

    @Test
    public void navigationDrawerSettings() throws Exception {
        signIn(status(101, 10, 9, 0, 0), retweet(102, 20, status(90, 30, 5, 0, 0)));
        MainActivity main = startMain();
        View drawer = main.findViewById(R.id.left_drawer);
        // The setting changes at once, but the list keeps its single row until the drawer closes.
        // Then the retweeted status 90 by u30 appears.
        main.findViewById(R.id.txt_drawer_show_rts_from_friends).performClick();
        assertEquals(1, rows(main).size());
        navigation(main).onDrawerClosed(drawer);
        assertEquals(Arrays.asList("@u10 Tweet 101", "@u30 Tweet 90"), rows(main));

        int colour = ((ColorDrawable) drawer.getBackground()).getColor();
        // Presses the button up to 50 times and stops as soon as the drawer's background colour
        // differs. Any change passes.
        for (int i = 0; i < 50 && colour == ((ColorDrawable) drawer.getBackground()).getColor(); i++) {
            main.findViewById(R.id.txt_drawer_useless_button).performClick();
        }
        assertTrue(colour != ((ColorDrawable) drawer.getBackground()).getColor());

        View hiddenUsers = main.findViewById(R.id.list_drawer_hidden_users);
        // Each tap on the hidden users entry toggles its list between VISIBLE and INVISIBLE.
        main.findViewById(R.id.txt_drawer_hidden_users).performClick();
        assertEquals(View.VISIBLE, hiddenUsers.getVisibility());
        main.findViewById(R.id.txt_drawer_hidden_users).performClick();
        assertEquals(View.INVISIBLE, hiddenUsers.getVisibility());

        // Logout finishes the activity and clears the token and the database. The next
        // MainActivity goes to sign-in again.
        main.findViewById(R.id.txt_drawer_logout).performClick();
        assertTrue(main.isFinishing());
        assertNull(Utils.getStringFromPrefs(context, "oauth_token"));
        assertEquals(0, new TweetsDatabase(context).getAllRecords().size());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(AuthActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mediaShowsLargeAndLinksOpenTwitter() throws Exception {
        JsonObject tweet = status(101, 10, 9, 0, 0);
        // Adds one photo entity whose media URL points to a local file, with the other fields left
        // empty. The lenient parser accepts the single quotes.
        tweet.add("entities", JsonParser.parseString("{'media': [{'id': 7, 'indices': [0, 5], 'url': '',"
                + " 'display_url': '', 'expanded_url': '', 'type': 'photo', 'sizes': {},"
                + " 'media_url': 'file:///pie.jpg', 'media_url_https': 'file:///pie.jpg'}]}"));
        signIn(tweet);
        MainActivity main = startMain();

        View large = main.findViewById(R.id.img_top_tweets_media);
        // Tapping the row's thumbnail shows the full-size view, and tapping that view hides it
        // again.
        row(main, 0).findViewById(R.id.img_list_tweet_media).performClick();
        assertEquals(View.VISIBLE, large.getVisibility());
        large.performClick();
        assertEquals(View.GONE, large.getVisibility());

        int[] links = {R.id.txt_list_tweet_date, R.id.img_list_tweet_avatar};
        // The date opens the status page and the avatar opens the user's profile. Both are
        // ACTION_VIEW intents built from screen name u10 and status id 101.
        String[] pages = {"http://www.twitter.com/u10/status/101", "http://www.twitter.com/u10"};
        for (int i = 0; i < links.length; i++) {
            row(main, 0).findViewById(links[i]).performClick();
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(pages[i], browser.getDataString());
        }
    }
}
