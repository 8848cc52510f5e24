/*
 * Shows the tweets that the database returns, through TweetsAdapter. When the stored timeline
 * timestamp is older than MIN_UPDATE_INTERVAL, it starts a GetTimeline refresh, shows page
 * progress in a header that cannot be clicked, and rebuilds the adapter on success. Rows call back
 * through RetweetsInterface and ImageClickInterface: setLastOpenedDrawer keeps only one drawer
 * open, onImageClick shows media full size, and retweetStatus or favoriteStatus run StatusAction.
 * The header occupies list position 0, so every adapter position here is the list position minus
 * one.
 */
package com.obtetix.tweetspie.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtetix.tweetspie.R;
import com.obtetix.tweetspie.adapters.TweetsAdapter;
import com.obtetix.tweetspie.asyncs.GetTimeline;
import com.obtetix.tweetspie.database.TweetsDatabase;
import com.obtetix.tweetspie.interfaces.ImageClickInterface;
import com.obtetix.tweetspie.interfaces.RetweetsInterface;
import com.obtetix.tweetspie.model.TweetsObject;
import com.obtetix.tweetspie.utils.Utils;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

import static com.obtetix.tweetspie.utils.Const.EXTRA_STATUS_ID;
import static com.obtetix.tweetspie.utils.Const.MAX_PAGES;
import static com.obtetix.tweetspie.utils.Const.MIN_UPDATE_INTERVAL;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_OAUTH_SECRET;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_OAUTH_TOKEN;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_TIMELINE_TIMESTAMP;
import static com.obtetix.tweetspie.utils.Const.RETWEET_RESULT_ERROR;
import static com.obtetix.tweetspie.utils.Const.RETWEET_RESULT_FAILURE;
import static com.obtetix.tweetspie.utils.Const.RETWEET_RESULT_SUCCESS;
import static com.obtetix.tweetspie.utils.Const.TWITTER_CONSUMER_KEY;
import static com.obtetix.tweetspie.utils.Const.TWITTER_CONSUMER_SECRET;

/**
 * The top tweets list. Its one header row shows the progress of a timeline load, so list
 * positions are adapter positions plus one.
 */
public class TopTweetsFragment extends Fragment implements RetweetsInterface, ImageClickInterface {

    private ListView mList;
    private TextView mProgressText;
    private ImageView mMedia;
    private TweetsAdapter mAdapter;
    /**
     * Holds the row drawer that is currently open, or null. It is compared by identity, so a
     * second report of the same drawer leaves it open.
     */
    private View mLastOpenedDrawer;
    /**
     * Counts the pages reported during the current load. onPreExecute resets it, so each refresh
     * counts from 1 again.
     */
    private int mPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_tweets, container, false);
        mList = (ListView) view.findViewById(R.id.list_top_tweets);
        // The header is inflated with the list as parent but not attached, which gives it list
        // layout params. addHeaderView then adds it as a row that cannot be selected, and that row
        // is what shifts every position by one.
        View header = inflater.inflate(R.layout.list_header_progress, mList, false);
        mProgressText = (TextView) header.findViewById(R.id.txt_progress);
        mList.addHeaderView(header, null, false);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Converts the list position to an adapter position. For example, a tap on the
                // first tweet arrives as position 1 and opens adapter row 0.
                mAdapter.setWidgetClick(position - 1);
            }
        });

        mMedia = (ImageView) view.findViewById(R.id.img_top_tweets_media);
        mMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the enlarged image hides it again.
                mMedia.setVisibility(View.GONE);
            }
        });

        // A widget tap on a fresh start hands over the tapped row, as onNewIntent does.
        Bundle arguments = getArguments();
        // A value of -1 marks a missing extra, so only a real index is handled. The +1 turns the
        // adapter index into a list position, so index 4 selects list position 5. Removing the
        // extra keeps a later view rebuild from reopening the same row.
        if (arguments != null && arguments.getInt(EXTRA_STATUS_ID, -1) != -1) {
            reinitList(arguments.getInt(EXTRA_STATUS_ID) + 1, true);
            arguments.remove(EXTRA_STATUS_ID);
        } else {
            reinitList(0, false);
        }

        // Refreshes only when more than MIN_UPDATE_INTERVAL milliseconds have passed since the
        // stored timestamp. A start inside that window shows what the database already holds.
        long timestamp = Utils.getLongFromPrefs(getActivity(), PREF_KEY_TWITTER_TIMELINE_TIMESTAMP);
        if (System.currentTimeMillis() - timestamp > MIN_UPDATE_INTERVAL) {
            GetTimeline task = new GetTimeline();
            task.setContext(getActivity().getApplicationContext());
            task.setCallback(this);
            task.execute();
        }
        return view;
    }

    /**
     * Rebuilds the list from the database and selects the given list position; a widget tap also
     * opens that row's drawer.
     */
    public void reinitList(int position, boolean fromWidget) {
        // Every call builds a new adapter over a fresh database read, so anything written since
        // the last read appears. The previous adapter and its per-row state are dropped.
        mAdapter = new TweetsAdapter(this, getActivity(),
                new TweetsDatabase(getActivity()).getAllRecords());
        mList.setAdapter(mAdapter);
        // setSelection takes a list position that counts the header. The drawer call converts it
        // back, so list position 3 opens adapter row 2, and position 0 without a widget tap just
        // scrolls to the top.
        mList.setSelection(position);
        if (fromWidget) {
            mAdapter.setWidgetClick(position - 1);
        }
    }

    /**
     * Closes the drawer that was open before, so only one row shows its drawer.
     */
    @Override
    public void setLastOpenedDrawer(View drawer) {
        // Collapses the previous drawer at once. Its animation is cleared so it cannot play on,
        // the view is hidden, its top margin is zeroed, and a layout is requested so the margin
        // change takes effect.
        if (mLastOpenedDrawer != null && mLastOpenedDrawer != drawer) {
            mLastOpenedDrawer.clearAnimation();
            mLastOpenedDrawer.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) mLastOpenedDrawer.getLayoutParams()).topMargin = 0;
            mLastOpenedDrawer.requestLayout();
        }
        mLastOpenedDrawer = drawer;
    }

    @Override
    public void onPreExecute() {
        // Runs before the load starts, so this load's text begins at page 1 even after an earlier
        // refresh.
        mPage = 0;
    }

    @Override
    public void onProgressUpdate() {
        mPage++;
        // The header becomes visible with the first page, and its text counts up, reading page 2
        // of MAX_PAGES after the second callback.
        mProgressText.setText(getString(R.string.loading_page, mPage, MAX_PAGES));
        mProgressText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(boolean success) {
        // The load can end after the fragment has left its activity. At that point getActivity()
        // would be null for reinitList and Crouton, so the result is ignored.
        if (!isAdded()) {
            return;
        }
        mProgressText.setVisibility(View.GONE);
        if (success) {
            // A successful load rebuilds the list from the updated database and returns to the top
            // without opening any drawer.
            reinitList(0, false);
        } else {
            Crouton.makeText(getActivity(), R.string.toast_timeline_error, Style.ALERT).show();
        }
    }

    @Override
    public void onImageClick(int imageY, int position, TweetsObject tweetsObject) {
        mMedia.setVisibility(View.VISIBLE);
        // Shows the overlay first, then Picasso fills it asynchronously with the tweet's media
        // URL.
        Picasso.with(getActivity()).load(tweetsObject.getMediaUrl()).into(mMedia);
    }

    public void retweetStatus(TweetsObject entry, int position) {
        // Each tap starts its own StatusAction. The list position is carried along and converted
        // to an adapter position only when the result arrives.
        new StatusAction(entry, position, true).execute();
    }

    public void favoriteStatus(TweetsObject entry, int position) {
        new StatusAction(entry, position, false).execute();
    }

    /**
     * Retweets or favourites a status off the UI thread, then marks the row and stores the new
     * count, or tells the user why not and lets the button be used again.
     */
    private class StatusAction extends AsyncTask<Void, Void, Integer> {

        /**
         * Taken when the task is built on the UI thread, so the background call and the database
         * write need only the application, not the fragment.
         */
        private final Context mContext = getActivity().getApplicationContext();
        private final TweetsObject mEntry;
        private final int mPosition;
        private final boolean mRetweet;

        StatusAction(TweetsObject entry, int position, boolean retweet) {
            mEntry = entry;
            mPosition = position;
            mRetweet = retweet;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Builds a fresh Twitter client for each action from the consumer key pair and the
            // OAuth token pair saved at sign-in.
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
            builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
            AccessToken accessToken = new AccessToken(
                    Utils.getStringFromPrefs(mContext, PREF_KEY_OAUTH_TOKEN),
                    Utils.getStringFromPrefs(mContext, PREF_KEY_OAUTH_SECRET));
            Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
            try {
                if (mRetweet) {
                    // Both branches use the same status id, and mRetweet alone chooses between a
                    // retweet and a favourite.
                    twitter.retweetStatus(mEntry.getStatusId());
                } else {
                    twitter.createFavorite(mEntry.getStatusId());
                }
                return RETWEET_RESULT_SUCCESS;
            } catch (TwitterException e) {
                e.printStackTrace();
                // A network failure maps to RETWEET_RESULT_FAILURE, which gives the no-connection
                // alert. Any other TwitterException, such as retweeting a status that is already
                // retweeted, maps to RETWEET_RESULT_ERROR, which gives the refused alert.
                return e.isCausedByNetworkIssue() ? RETWEET_RESULT_FAILURE : RETWEET_RESULT_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Same guard as the fragment's onPostExecute, since the action can finish after the
            // screen is gone.
            if (!isAdded()) {
                return;
            }
            if (result == RETWEET_RESULT_SUCCESS) {
                TweetsDatabase database = new TweetsDatabase(mContext);
                if (mRetweet) {
                    // Marks the adapter row at mPosition - 1 (list position 1 marks adapter row 0)
                    // and writes the counts to the stored record found by status id. A list
                    // rebuilt from the database therefore shows the same state.
                    mAdapter.setRetweeted(mPosition - 1);
                    database.updateByStatusID(mEntry.getStatusId(), mEntry.getNumberOfRetweets(), 0);
                } else {
                    mAdapter.setFavorited(mPosition - 1);
                    database.updateByStatusID(mEntry.getStatusId(), 0, mEntry.getNumberOfFavs());
                }
                // Records the author's display name in the interacted users list that Utils keeps
                // in preferences.
                Utils.setInteractedUser(mContext, mEntry.getName());
            } else {
                // RETWEET_RESULT_ERROR means Twitter refused the action. Any other result that is
                // not a success means no connection.
                Crouton.makeText(getActivity(), result == RETWEET_RESULT_ERROR
                        ? R.string.toast_twitter_refused : R.string.toast_no_connection,
                        Style.ALERT).show();
                // Binding the row again makes its button usable.
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
