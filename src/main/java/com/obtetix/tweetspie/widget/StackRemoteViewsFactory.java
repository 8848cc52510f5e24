/*
 * Builds the rows of a tweet list widget. onDataSetChanged reads all stored tweets, drops hidden
 * users and (unless the friends-retweet preference is on) retweets, caps tweets per user, sorts by
 * rank weighted by interacted-user favourites, and trims the result to MAX_TWEETS. The result,
 * mWidgetItems, is shared state read by getCount, getViewAt and getItemId, so those only show data
 * once onDataSetChanged has run. getViewAt fills one widget_tweet layout per position and loads
 * the avatar synchronously.
 */
package com.obtetix.tweetspie.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LongSparseArray;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.obtetix.tweetspie.R;
import com.obtetix.tweetspie.database.TweetsDatabase;
import com.obtetix.tweetspie.model.InteractedUsers;
import com.obtetix.tweetspie.model.TweetsObject;
import com.obtetix.tweetspie.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import static com.obtetix.tweetspie.utils.Const.EXTRA_STATUS_ID;
import static com.obtetix.tweetspie.utils.Const.MAX_TWEETS;
import static com.obtetix.tweetspie.utils.Const.MAX_TWEETS_PER_USER;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_INTERACTED_USERS;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_RETWEETS_FROM_FRIENDS;

/*
	StackRemoteViewsFactory Class - Factory for the ListView svc
					      adds data to the widget
 */

@SuppressLint("NewApi")
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private final Context mContext;
	/**
	 * Starts empty so getCount returns 0 before the first onDataSetChanged.
	 */
	private List<TweetsObject> mWidgetItems = new ArrayList<TweetsObject>();

	public StackRemoteViewsFactory(Context context) {
		mContext = context;
	}

	@Override
	public void onCreate() {
		// No setup needed here
	}

	@Override
	public void onDataSetChanged() {
		// Reloads everything from the database on each refresh, so no state from a previous
		// refresh is reused.
		TweetsDatabase database = new TweetsDatabase(mContext);
		List<TweetsObject> records = database.getAllRecords();
		List<TweetsObject> filteredList = new ArrayList<TweetsObject>();
		final Set<Long> hiddenUserIds = Utils.getHiddenUserIds(mContext);
		boolean showRTsFromFriends = Utils.getBooleanFromPrefs(mContext, PREF_KEY_TWITTER_RETWEETS_FROM_FRIENDS);
		// Keyed by user id, the value counts how many of that user's tweets were kept so far.
		LongSparseArray<Integer> limitMap = new LongSparseArray<Integer>(); // Max 2 Tweets per User
		for (TweetsObject item : records){
			// Keeps a tweet only when its user is not hidden, and drops retweets unless the
			// friends RT setting is on.
			if (!hiddenUserIds.contains(item.getUserId()) && !(!showRTsFromFriends && item.isRT())){ // Check Black List, and deal with RTs based on setting
				// A user's first kept tweet stores 1 and each later one adds 1. Once the count
				// reaches MAX_TWEETS_PER_USER, that user's later tweets are skipped. This runs
				// before sorting, so which tweets survive depends on the order getAllRecords
				// returns.
				if (limitMap.get(item.getUserId()) == null || limitMap.get(item.getUserId()) < MAX_TWEETS_PER_USER) {
					if (limitMap.get(item.getUserId()) != null) {
						limitMap.put(item.getUserId(), limitMap.get(item.getUserId()) + 1);
					} else {
						limitMap.put(item.getUserId(), 1);
					}
					filteredList.add(item);
				}
			}
		}
		Gson gson = new Gson();
		String json = Utils.getStringFromPrefs(mContext, PREF_KEY_INTERACTED_USERS);
		final InteractedUsers users;
		// With no saved preference an empty InteractedUsers is used, so the comparator always has
		// an object to pass to getFavoriteModifier.
		if(json == null) {
			users = new InteractedUsers();
		} else {
			users = gson.fromJson(json, InteractedUsers.class);
		}
		Collections.sort(filteredList, new Comparator<TweetsObject>() { // Sort Tweets
			@Override
			public int compare(TweetsObject lhs, TweetsObject rhs) {
				// Compares rhs to lhs, so the order is descending: a tweet ranked 5.0 comes before
				// one ranked 3.0.
				return Double.valueOf(rhs.getRank(Utils.getFavoriteModifier(users, rhs.getName()))).compareTo(Double.valueOf(lhs.getRank(Utils.getFavoriteModifier(users, lhs.getName()))));
			}
		});
		// subList returns a view backed by filteredList rather than a separate list.
		if (filteredList.size() >= MAX_TWEETS) // Keep only the top 21
			mWidgetItems = filteredList.subList(0, MAX_TWEETS);
		else
			mWidgetItems = filteredList;
	}

	@Override
	public void onDestroy() {
		if (mWidgetItems != null) mWidgetItems.clear();
	}

	@Override
	public int getCount() {
		return mWidgetItems.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// Guards against the host asking for a view after the list was emptied, for example by
		// onDestroy.
		if (mWidgetItems.size() == 0) return null; // Fail Safe
		final RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_tweet);
		rv.setTextViewText(R.id.txt_list_tweet_name,  mWidgetItems.get(position).getName());
		rv.setTextViewText(R.id.txt_list_tweet_user, "@" + mWidgetItems.get(position).getScreenName());
		rv.setTextViewText(R.id.txt_list_tweet_text, mWidgetItems.get(position).getStatus());
		rv.setTextViewText(R.id.txt_list_tweet_date, Utils.calculateDate(mWidgetItems.get(position).getDate()));
		// Even positions get the white background and odd ones the gray, giving alternating rows.
		if (position % 2 == 0) {
			rv.setImageViewResource(R.id.img_background, R.drawable.background_widget_white);
		} else {
			rv.setImageViewResource(R.id.img_background, R.drawable.background_widget_gray);
		}
		try {
			// Picasso's get() blocks until the bitmap is ready. If loading throws, the avatar view
			// keeps whatever the layout sets.
			Bitmap avatar = Picasso.with(mContext).load(mWidgetItems.get(position).getAvatarUrl()).error(R.drawable.ic_action_empty)
					.placeholder(R.drawable.ic_action_empty).transform(Utils.circularAvatarTransformation()).get();
			rv.setImageViewBitmap(R.id.img_list_tweet_avatar, avatar);
		} catch (IOException e) {
			e.printStackTrace();
		}
		final Intent fillInIntent = new Intent();
		// The position is merged into the pending intent template set on the widget, so a click
		// reports which row was tapped.
		fillInIntent.putExtra(EXTRA_STATUS_ID, position);
		rv.setOnClickFillInIntent(R.id.relative_list_tweet_body, fillInIntent);
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// The status id serves as the row id, matching hasStableIds returning true.
		return mWidgetItems.get(position).getStatusId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
