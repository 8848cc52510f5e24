/*
 * Runs on the IntentService worker thread to fetch pages of the home timeline and turn each status
 * that has retweets into a TweetsObject, storing retweets as the original tweet. All tweets
 * accumulate in one list, which is written to TweetsDatabase after each page together with a
 * timeline timestamp in preferences. Paging stops at the stored since id, at MAX_PAGES, or at the
 * request count that UpdateReceiver passes. Whether the fetch succeeds or fails, the database is
 * then closed and a widget update broadcast is sent.
 */
package com.obtetix.tweetspie.services;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obtetix.tweetspie.database.TweetsDatabase;
import com.obtetix.tweetspie.model.TweetsObject;
import com.obtetix.tweetspie.utils.Utils;
import com.obtetix.tweetspie.widget.TweetsWidget;

import java.util.ArrayList;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

import static com.obtetix.tweetspie.utils.Const.EXTRA_REQUEST_COUNT;
import static com.obtetix.tweetspie.utils.Const.MAX_PAGES;
import static com.obtetix.tweetspie.utils.Const.MAX_TWEETS;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_OAUTH_SECRET;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_OAUTH_TOKEN;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_TIMELINE_TIMESTAMP;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_USER_ID;
import static com.obtetix.tweetspie.utils.Const.TWITTER_CONSUMER_KEY;
import static com.obtetix.tweetspie.utils.Const.TWITTER_CONSUMER_SECRET;

/**
 * This IntentService loads tweets from Twitter timeline page by page,
 * and stops when a tweet in timeline equals the sinceId stored in db,
 * loads at most MAX_PAGES pages
 */
public class UpdateService extends IntentService {


    /**
     * IntentService uses the name for its worker thread.
     */
    public UpdateService(String name) {
        super(name);
    }

    /**
     * The system creates the service through this public no-argument constructor, so it must stay.
     */
    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Defaults to 1 page when the extra is absent. A count of 0, which UpdateReceiver sends on
        // roaming or on other network types, fails the loop test on the first check, so nothing is
        // fetched but the widget is still refreshed.
        int requestCount = intent.getIntExtra(EXTRA_REQUEST_COUNT, 1);

        Context c = getApplicationContext();
        TweetsDatabase db = new TweetsDatabase(c);
        // Shared across every page, so it grows page by page and is also what the failure path can
        // salvage.
        ArrayList<TweetsObject> listForDatabaseHelper = new ArrayList<>();

        try {
            // Combines the app's consumer credentials with the user's token and secret saved in
            // preferences; any failure here lands in the catch below.
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
            builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
            String access_token = Utils.getStringFromPrefs(c, PREF_KEY_OAUTH_TOKEN);
            String access_token_secret = Utils.getStringFromPrefs(c, PREF_KEY_OAUTH_SECRET);
            AccessToken accessToken = new AccessToken(access_token, access_token_secret);
            Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
            boolean isSinceId = false;

            // When the page walk meets this id, the stored timeline has been reached.
            long sinceId = db.getSinceId();

            //load pages of 200 tweets until the last stored tweet is reached
            for (int i = 1; i <= MAX_PAGES && i <= requestCount && !isSinceId; i++) {

                // Pages are 1-based; at most MAX_PAGES (3) pages of 200, i.e. 600 tweets, and no
                // more than the request count UpdateReceiver gives for the connection.
                for (Status status : twitter
                        .getHomeTimeline(new Paging(i, 200))) {

                    // The break only leaves the current page; the isSinceId flag is what stops the
                    // outer loop from requesting the next page.
                    if (status.getId() == sinceId) {
                        isSinceId = true;
                        break;
                    }

                    //skip tweets that were never retweeted
                    if (status.getRetweetCount() == 0) {
                        continue;
                    }

                    TweetsObject tempObject;
                    Status rtStatus;

                    // For a retweet, every stored field comes from the embedded original, so the
                    // row carries the original author, text, counts, date and id.
                    if (status.isRetweet()) {
                        rtStatus = status.getRetweetedStatus();

                        tempObject = new TweetsObject();
                        tempObject.setStatusId(rtStatus.getId());
                        tempObject.setUserId(rtStatus.getUser().getId());
                        tempObject.setName(rtStatus.getUser().getName());
                        tempObject.setScreenName(rtStatus.getUser().getScreenName());
                        tempObject.setStatus(rtStatus.getText());

                        // Uses the larger avatar when the API provides it, otherwise the standard
                        // profile image.
                        String avatarUrl = rtStatus.getUser().getBiggerProfileImageURL() == null ?
                                rtStatus.getUser().getProfileImageURL()
                                : rtStatus.getUser().getBiggerProfileImageURL();

                        tempObject.setAvatarUrl(avatarUrl);
                        tempObject.setNumberOfRetweets(rtStatus.getRetweetCount());
                        tempObject.setNumberOfFavs(rtStatus.getFavoriteCount());
                        tempObject.setIsRetweetedByMe(rtStatus.isRetweetedByMe() ? 0 : 1);
                        tempObject.setIsFavoritedByMe(1); //always favorited initially
                        tempObject.setIsMine(rtStatus.getUser().getId() == Utils.getLongFromPrefs(c, PREF_KEY_TWITTER_USER_ID) ? 0 : 1);
                        tempObject.setIsRT(status.isRetweet() ? 0 : 1);
                        tempObject.setDate(rtStatus.getCreatedAt().getTime());

                        // Only the first media entity is kept, and an empty string marks a tweet
                        // with no media.
                        if (rtStatus.getMediaEntities().length > 0 && rtStatus.getMediaEntities()[0] != null) {
                            tempObject.setMediaUrl(rtStatus.getMediaEntities()[0].getMediaURL());
                        } else {
                            tempObject.setMediaUrl("");
                        }
                        listForDatabaseHelper.add(tempObject);

                    } else {

                        tempObject = new TweetsObject();
                        tempObject.setStatusId(status.getId());
                        tempObject.setUserId(status.getUser().getId());
                        tempObject.setName(status.getUser().getName());
                        tempObject.setScreenName(status.getUser().getScreenName());
                        tempObject.setStatus(status.getText());

                        String avatarUrl = status.getUser().getBiggerProfileImageURL() == null ?
                                status.getUser().getProfileImageURL() : status.getUser().getBiggerProfileImageURL();

                        tempObject.setAvatarUrl(avatarUrl);
                        tempObject.setNumberOfRetweets(status.getRetweetCount());
                        tempObject.setNumberOfFavs(status.getFavoriteCount());
                        tempObject.setIsRetweetedByMe(status.isRetweetedByMe() ? 0 : 1);
                        tempObject.setIsFavoritedByMe(1); //always favorited initially
                        tempObject.setIsMine(status.getUser().getId() == Utils.getLongFromPrefs(c, PREF_KEY_TWITTER_USER_ID) ? 0 : 1);
                        tempObject.setIsRT(status.isRetweet() ? 0 : 1);
                        tempObject.setDate(status.getCreatedAt().getTime());

                        if (status.getMediaEntities().length > 0 && status.getMediaEntities()[0] != null) {
                            tempObject.setMediaUrl(status.getMediaEntities()[0].getMediaURL());
                        } else {
                            tempObject.setMediaUrl("");
                        }
                        listForDatabaseHelper.add(tempObject);
                    }
                }


                // The list is not cleared between pages, so each call receives every tweet
                // collected so far, not only the current page.
                db.insertInto(listForDatabaseHelper);
                // Written after each page, so a failure on a later page leaves the time of the
                // last successful insert.
                Utils.setLongToPrefs(c, PREF_KEY_TWITTER_TIMELINE_TIMESTAMP, System.currentTimeMillis());

            }

        } catch (Exception e) {
            // Any exception from auth, network or parsing ends paging. The collected tweets are
            // written only when more than MAX_TWEETS were gathered: with 21 they are dropped, with
            // 22 they are stored.
            e.printStackTrace();

            //keep the partial result only if enough tweets were loaded
            if (listForDatabaseHelper.size() > MAX_TWEETS) {
                db.insertInto(listForDatabaseHelper);
                Utils.setLongToPrefs(c, PREF_KEY_TWITTER_TIMELINE_TIMESTAMP, System.currentTimeMillis());
            }
        }
        // Reached on both the success and the failure path, so the database is closed whatever the
        // fetch did.
        db.close();

        // Sends ACTION_APPWIDGET_UPDATE with the ids of every placed TweetsWidget, so each
        // instance gets an update broadcast after the fetch.
        Intent updateWidgetIntent = new Intent(this, TweetsWidget.class);
        updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, TweetsWidget.class));
        updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(updateWidgetIntent);

    }
}
