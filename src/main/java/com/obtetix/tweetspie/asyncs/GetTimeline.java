/*
 * Fetches the signed-in user's home timeline in the background, keeps only entries retweeted at
 * least once, and writes them into TweetsDatabase, recording the time of each write in
 * preferences. setContext and setCallback must both be called before execute, because onPreExecute
 * already uses the callback and doInBackground uses the context. The callback hears about the
 * start, each page fetched and the final result on the UI thread, where AsyncTask runs those
 * hooks.
 */
package com.obtetix.tweetspie.asyncs;

import android.content.Context;
import android.os.AsyncTask;

import com.obtetix.tweetspie.database.TweetsDatabase;
import com.obtetix.tweetspie.interfaces.RetweetsInterface;
import com.obtetix.tweetspie.model.TweetsObject;
import com.obtetix.tweetspie.utils.Utils;

import java.util.ArrayList;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

import static com.obtetix.tweetspie.utils.Const.MAX_PAGES;
import static com.obtetix.tweetspie.utils.Const.MAX_TWEETS;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_OAUTH_SECRET;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_OAUTH_TOKEN;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_TIMELINE_TIMESTAMP;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_USER_ID;

/**
 * The Boolean result is true when paging finished, or when it failed after collecting more than
 * MAX_TWEETS entries.
 */
public class GetTimeline extends AsyncTask<Void, Integer, Boolean> {
	
	private Context context;
	private RetweetsInterface callback;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setCallback(RetweetsInterface callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		callback.onPreExecute();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		TweetsDatabase db = new TweetsDatabase(context);
		ArrayList<TweetsObject> listForDatabaseHelper = new ArrayList<TweetsObject>();

		try {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey("YOUR_CONSUMER_KEY");
			builder.setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");

			String access_token = Utils.getStringFromPrefs(context, PREF_KEY_OAUTH_TOKEN);
			String access_token_secret = Utils.getStringFromPrefs(context, PREF_KEY_OAUTH_SECRET);
			AccessToken accessToken = new AccessToken(access_token,access_token_secret);
			Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

			// The highest stored id marks where the previous sync reached; getSinceId gives 1 for
			// an empty table.
			long sinceId = db.getSinceId();
			boolean isSinceId = false;

			// Pages are 1-based and hold up to 200 entries; the loop ends after MAX_PAGES pages or
			// on the page where the stored highest id appears, since entries after it are already
			// stored.
			for (int i = 1; i <= MAX_PAGES && !isSinceId; i++) {
				// Progress carries the page number, but onProgressUpdate passes no value on to the
				// callback.
				publishProgress(i);

				for (twitter4j.Status status : twitter.getHomeTimeline(new Paging(i, 200))) {
					
					if (status.getId() == sinceId) {
						isSinceId = true;
						break;
					}
					
					// Entries with a retweet count of zero are skipped entirely.
					if (status.getRetweetCount() != 0) {
						//Store the original status when the timeline entry is a retweet
						if (status.isRetweet()) {
							// For a retweet the original status is stored, so the row carries the
							// original author, text, counts and id rather than those of the
							// retweeting entry.
							twitter4j.Status rtStatus = status.getRetweetedStatus();
							TweetsObject tempObject = new TweetsObject();

							tempObject.setStatusId(rtStatus.getId());
							tempObject.setUserId(rtStatus.getUser().getId());
							tempObject.setName(rtStatus.getUser().getName());
							tempObject.setScreenName(rtStatus.getUser().getScreenName());
							tempObject.setStatus(rtStatus.getText());
							tempObject.setAvatarUrl(rtStatus.getUser().getBiggerProfileImageURL() == null ? rtStatus.getUser().getProfileImageURL() : rtStatus.getUser().getBiggerProfileImageURL());
							tempObject.setNumberOfRetweets(rtStatus.getRetweetCount());
							tempObject.setNumberOfFavs(rtStatus.getFavoriteCount());
							// Flags are stored as ints, 0 for true and 1 for false; the favorited
							// flag is set to 1 whatever the status says.
							tempObject.setIsRetweetedByMe(rtStatus.isRetweetedByMe() ? 0 : 1);
							tempObject.setIsFavoritedByMe(1);
							tempObject.setIsMine(rtStatus.getUser().getId() == Utils.getLongFromPrefs(context, PREF_KEY_TWITTER_USER_ID) ? 0 : 1);
							tempObject.setIsRT(status.isRetweet() ? 0 : 1);
							tempObject.setDate(rtStatus.getCreatedAt().getTime());
							
							// Only the first media entity's URL is kept, and an empty string is
							// stored when there is none, because the database binds this field
							// with bindString, which rejects null.
							if (rtStatus.getMediaEntities().length > 0 && rtStatus.getMediaEntities()[0] != null) {
								tempObject.setMediaUrl(rtStatus.getMediaEntities()[0].getMediaURL());
							} else {
								tempObject.setMediaUrl("");
							}
							
							listForDatabaseHelper.add(tempObject);
							
						} else {
							TweetsObject tempObject = new TweetsObject();

							tempObject.setStatusId(status.getId());
							tempObject.setUserId(status.getUser().getId());
							tempObject.setName(status.getUser().getName());
							tempObject.setScreenName(status.getUser().getScreenName());
							tempObject.setStatus(status.getText());
							tempObject.setAvatarUrl(status.getUser().getBiggerProfileImageURL() == null ? status.getUser().getProfileImageURL() : status.getUser().getBiggerProfileImageURL());
							tempObject.setNumberOfRetweets(status.getRetweetCount());
							tempObject.setNumberOfFavs(status.getFavoriteCount());
							tempObject.setIsRetweetedByMe(status.isRetweetedByMe() ? 0 : 1);
							tempObject.setIsFavoritedByMe(1);
							tempObject.setIsMine(status.getUser().getId() == Utils.getLongFromPrefs(context, PREF_KEY_TWITTER_USER_ID) ? 0 : 1);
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
					
				}
				
				// The list is never cleared, so each page writes every entry gathered so far;
				// repeated status ids replace their earlier rows through the table's ON CONFLICT
				// REPLACE rule.
				db.insertInto(listForDatabaseHelper);
				// The timestamp is refreshed after each page's write, not only at the end.
				Utils.setLongToPrefs(context, PREF_KEY_TWITTER_TIMELINE_TIMESTAMP, System.currentTimeMillis());
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();

			// On a failure partway through, such as a request that throws, a batch larger than
			// MAX_TWEETS is still saved and reported as success; a smaller one is discarded and
			// the task reports false.
			if (listForDatabaseHelper.size() > MAX_TWEETS) {
				db.insertInto(listForDatabaseHelper);
				db.close();
				Utils.setLongToPrefs(context, PREF_KEY_TWITTER_TIMELINE_TIMESTAMP, System.currentTimeMillis());
				return true;
			} else {
				db.close();
				return false;
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		callback.onProgressUpdate();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The same result reaches the callback, which decides how to react to a failed sync.
		callback.onPostExecute(result);
	}
}
