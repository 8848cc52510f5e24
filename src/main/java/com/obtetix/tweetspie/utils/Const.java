/*
 * Shared constants: preference keys and intent extra names, animation timings, the OAuth setup,
 * and the limits that bound fetching, storage and the lists of hidden and interacted users.
 */
package com.obtetix.tweetspie.utils;

public class Const {


    /**
     * Every PREF_KEY value is a key in the single preference file named by PREFERENCE_NAME.
     */
    public static final String PREF_KEY_STARTED = "first_start";
    public static final String PREF_KEY_TWITTER_RETWEETS_FROM_FRIENDS = "rt_from_friends";
    public static final String PREF_KEY_TWITTER_HIDDEN_USERS = "hidden_users";
    public static final String PREF_KEY_TWITTER_TIMELINE_TIMESTAMP = "timeline_timestamp";
    public static final String PREF_KEY_TWITTER_BLACKLIST = "black_list";
    public static final String PREF_KEY_INTERACTED_USERS = "interacted_users";
    public static final String PREF_KEY_CURRENT_BACKOFF_HOURS = "current_backoff";
    public static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    public static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
    public static final String PREF_KEY_TWITTER_USER_NAME = "username";
    public static final String PREF_KEY_TWITTER_USER_ID = "uid";
    public static final String EXTRA_STATUS_ID = "status_id";
    public static final String EXTRA_FIRST_VISIBLE_ITEM = "first_visible_item";
    public static final String EXTRA_REQUEST_COUNT = "request_count";


    public static final int ANIM_DURATION = 400;
    public static final int ANIM_TIMEOUT = 400;

    /**
     * Each Utils preference helper opens this file in private mode.
     */
    public static final String PREFERENCE_NAME = "twitter_oauth";

    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    // Callback URLs
    public static final String TWITTER_CALLBACK_URL = "oauth://t4jsample";


    /**
     * The lists show at most this many tweets. A failed load keeps its tweets only when more than
     * this many were collected.
     */
    public static final int MAX_TWEETS = 21;
    /**
     * Equals MAX_PAGES pages of 200 tweets, 3 × 200 = 600.
     */
    public static final int MAX_TWEETS_DATABASE = 600;
    /**
     * UpdateService stops paging at whichever is smaller, this or the request count.
     */
    public static final int MAX_PAGES = 3;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes; the product fits in int before widening
     * to long.
     */
    public static final long MIN_UPDATE_INTERVAL = 30 * 60 * 1000;
    public static final int MAX_TWEETS_PER_USER = 2;
    /**
     * Utils.setInteractedUser drops the oldest name only when the stored list already holds more
     * than this many.
     */
    public static final int MAX_INTERACTED_USERS = 10;
    public static final int RETWEET_RESULT_SUCCESS = 0;
    public static final int RETWEET_RESULT_ERROR = 1;
    public static final int RETWEET_RESULT_FAILURE = 2;


}
