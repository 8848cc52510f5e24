/*
 * Builds the top-tweets list and draws each tweet as a row with links, avatar, media and a hidden
 * action drawer. The constructor filters the incoming tweets, sorts them and cuts them down once,
 * so later preference changes only show up in a new adapter. Tweets from hidden users are dropped,
 * and so are retweets when the friends-retweets preference is off. Each user keeps at most
 * MAX_TWEETS_PER_USER tweets, the list is sorted by rank with a favourite bonus taken from the
 * stored interacted users, and it is capped at MAX_TWEETS. Taps on rows go to TopTweetsFragment,
 * and the fragment calls back through setRetweeted, setFavorited and setWidgetClick, each of which
 * redraws the rows.
 */
package com.obtetix.tweetspie.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obtetix.tweetspie.MainApp;
import com.obtetix.tweetspie.R;
import com.obtetix.tweetspie.anims.ExpandAnimation;
import com.obtetix.tweetspie.fragments.TopTweetsFragment;
import com.obtetix.tweetspie.model.InteractedUsers;
import com.obtetix.tweetspie.model.TweetsObject;
import com.obtetix.tweetspie.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.obtetix.tweetspie.utils.Const.MAX_TWEETS;
import static com.obtetix.tweetspie.utils.Const.MAX_TWEETS_PER_USER;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_INTERACTED_USERS;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_STARTED;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_RETWEETS_FROM_FRIENDS;

@SuppressLint("NewApi")
public class TweetsAdapter extends BaseAdapter {

    private final Context                   mContext;
    private final Tracker                   tracker;
    private final Linkify.TransformFilter   transformFilter;
    /**
     * Position of the row whose drawer should open on its next bind, or -1 when no row is waiting.
     */
    private       int                       mWidgetClick;
    /**
     * Mirrors the PREF_KEY_STARTED preference so the first-run expansion happens only once per
     * adapter, even before the preference write is read back.
     */
    private       boolean                   mIsStarted;
    private final TopTweetsFragment         mFragment;
    /**
     * The filtered, sorted tweets. This is either the filtered list itself or a subList view over
     * it.
     */
    private final List<TweetsObject>     mList;
    private final Pattern mentionPattern;
    private final Pattern hashtagPattern;
    private final Pattern urlPattern;


    /**
     * The fragment must already be attached, because the tracker comes from
     * getActivity().getApplication() cast to MainApp.
     */
    public TweetsAdapter(final TopTweetsFragment fragment, Context context, List<TweetsObject> list) {

        this.mContext = context;
        this.mFragment = fragment;
        this.tracker = ((MainApp) mFragment.getActivity().getApplication()).getTracker(MainApp.TrackerName.GLOBAL_TRACKER);
        this.mIsStarted = Utils.getBooleanFromPrefs(mContext, PREF_KEY_STARTED);

        transformFilter = new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                return match.group().replaceAll("#", "%23");

            }
        };

        List<TweetsObject> filteredList = new ArrayList<>();
        Set<Long> hiddenUserIds = Utils.getHiddenUserIds(mContext);
        boolean showRTsFromFriends = Utils.getBooleanFromPrefs(mContext, PREF_KEY_TWITTER_RETWEETS_FROM_FRIENDS);
        // counts tweets per user, at most two are kept
        LongSparseArray<Integer> limitMap = new LongSparseArray<>();

        for (TweetsObject tweet : list) {
            // A tweet is skipped when its user is hidden.
            if (hiddenUserIds.contains(tweet.getUserId()) || (!showRTsFromFriends && tweet.isRT())) {
                continue;
            }

            // The cap runs in input order before sorting. Once a user has MAX_TWEETS_PER_USER
            // tweets, later tweets from them are skipped even if they would rank higher.
            if (limitMap.get(tweet.getUserId()) != null && limitMap.get(tweet.getUserId()) >= MAX_TWEETS_PER_USER) {
                continue;
            } else {
                if (limitMap.get(tweet.getUserId()) != null) {
                    limitMap.put(tweet.getUserId(), limitMap.get(tweet.getUserId()) + 1);
                } else {
                    limitMap.put(tweet.getUserId(), 1);
                }
            }

            filteredList.add(tweet);
        }

        final Gson gson = new Gson();
        String userString = Utils.getStringFromPrefs(context, PREF_KEY_INTERACTED_USERS);
        final InteractedUsers users;
        // With no stored interacted users, an empty InteractedUsers is used, so the comparator
        // still gets a users object to pass to getFavoriteModifier.
        if (userString == null) {
            users = new InteractedUsers();
        } else {
            users = gson.fromJson(userString, InteractedUsers.class);
        }

        Collections.sort(filteredList, new Comparator<TweetsObject>() {
            @Override
            public int compare(TweetsObject lhs, TweetsObject rhs) {
                // Sorts in descending order because rhs is compared against lhs. Ranks of 3.0 and
                // 5.0 put the 5.0 tweet first. The favourite modifier is looked up by display name
                // and computed again on every comparison.
                return Double.valueOf(rhs.getRank(Utils.getFavoriteModifier(users,
                        rhs.getName())))
                        .compareTo(Double.valueOf(lhs.getRank(Utils.getFavoriteModifier(users,
                                lhs.getName()))));
            }
        });

        if (filteredList.size() > MAX_TWEETS) {
            // Taking a subList after the sort keeps the highest-ranked MAX_TWEETS tweets. The
            // result is a view, so filteredList must not change size afterwards.
            mList = filteredList.subList(0, MAX_TWEETS);
        } else {
            mList = filteredList;
        }


        mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
        // The lookbehind links a '#' only at the start, after whitespace, or after punctuation
        // other than '/'. A '#' inside a path such as "a/#b" is therefore left alone.
        hashtagPattern = Pattern.compile("(?<=^|\\s|[\\p{Punct}&&[^/]])(#[\\p{L}0-9-_]+)");
        urlPattern = Patterns.WEB_URL;
        mWidgetClick = -1;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public TweetsObject getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but attachToRoot false keeps the list's layout params
            // without adding the row twice.
            view = inflater.inflate(R.layout.list_tweet, viewGroup, false);

            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.txt_list_tweet_name);
            holder.user = (TextView) view.findViewById(R.id.txt_list_tweet_user);
            holder.text = (TextView) view.findViewById(R.id.txt_list_tweet_text);
            holder.date = (TextView) view.findViewById(R.id.txt_list_tweet_date);
            holder.retweet = (TextView) view.findViewById(R.id.txt_list_tweet_retweet);
            holder.favorite = (TextView) view.findViewById(R.id.txt_list_tweet_favorite);
            holder.hideuser = (TextView) view.findViewById(R.id.txt_list_tweet_hide_user);
            holder.avatar = (ImageView) view.findViewById(R.id.img_list_tweet_avatar);
            holder.drawer = view.findViewById(R.id.linear_list_tweet_drawer);
            holder.divider = view.findViewById(R.id.linear_list_tweet_divider);
            holder.circle = (ImageView) view.findViewById(R.id.img_list_tweet_divider_circle);
            holder.media = (ImageView) view.findViewById(R.id.img_list_tweet_media);

            view.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        final TweetsObject entry = mList.get(position);

        holder.name.setText(entry.getName());
        holder.user.setText("@" + entry.getScreenName());
        holder.text.setText(entry.getStatus());
        holder.date.setText(Utils.calculateDate(entry.getDate()));
        holder.retweet.setText("" + entry.getNumberOfRetweets());
        holder.favorite.setText("" + entry.getNumberOfFavs());
        // setText above clears the old spans, and then each addLinks call adds links for its own
        // pattern. Mentions and hashtags get Twitter URL prefixes, and plain web URLs get none.
        Linkify.addLinks(holder.text, mentionPattern, "http://www.twitter.com/", null, transformFilter);
        Linkify.addLinks(holder.text, hashtagPattern, "http://www.twitter.com/search/", null, transformFilter);
        Linkify.addLinks(holder.text, urlPattern, null, null, transformFilter);
        // Clearing the movement method leaves the links coloured, but taps on the text are no
        // longer routed to them.
        holder.text.setMovementMethod(null);
        holder.text.setLinkTextColor(mContext.getResources().getColor(R.color.trademark_dark_gray));

        holder.date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Link").setAction("Tweet").build());
                // Tapping the date opens the tweet's status page, built from the screen name and
                // the status id.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/" + entry.getScreenName() + "/status/" + entry.getStatusId()));
                mContext.startActivity(browserIntent);
            }
        });

        holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        Picasso.with(mContext).load(entry.getAvatarUrl()).error(R.drawable.ic_action_empty).placeholder(R.drawable.ic_action_empty).transform(Utils.circularAvatarTransformation()).into(holder.avatar);
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Link").setAction("Profile").build());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/" + entry.getScreenName()));
                mContext.startActivity(browserIntent);
            }
        });

        // getMediaUrl is called without a null check, so it must not return null. An empty string
        // means the tweet has no media and hides the image view.
        if (entry.getMediaUrl().length() > 0) {
            holder.media.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(entry.getMediaUrl()).into(holder.media);
            holder.media.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int[] coordinates = new int[2];
                    // The view's on-screen y coordinate is passed so the fragment knows where the
                    // tapped image sits.
                    v.getLocationOnScreen(coordinates);
                    mFragment.onImageClick(coordinates[1], position, entry);
                }
            });
        } else {
            holder.media.setVisibility(View.GONE);
        }


        // The drawer colour, divider and circle are all chosen from the row position, not from the
        // tweet, so the colours stay in row order after the list is sorted.
        int colorId = Utils.getFullColor(position);
        holder.divider.setBackgroundResource(Utils.getDivider(position));
        holder.circle.setImageResource(Utils.getCircle(position));
        holder.drawer.setBackgroundColor(colorId);

        // A tweet the user already retweeted, or wrote, shows the pressed icon and can't be
        // tapped.
        if (entry.isRetweetedByMe() || entry.isMine()) {
            holder.retweet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_retweet_pressed, 0, 0, 0);
            holder.retweet.setEnabled(false);
        } else {
            holder.retweet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_retweet, 0, 0, 0);
            holder.retweet.setEnabled(true);
        }

        if (entry.isFavoritedByMe() || entry.isMine()) {
            holder.favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_favorite_pressed, 0, 0, 0);
            holder.favorite.setEnabled(false);
        } else {
            holder.favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_favorite, 0, 0, 0);
            holder.favorite.setEnabled(true);
        }

        final View cView = view;

        // The drawer auto-expands for row 0 before first_start was set, or for the row requested
        // through setWidgetClick.
        if ((!mIsStarted && position == 0) || position == mWidgetClick) {
            // Writing the preference here means only the very first list shown after install opens
            // row 0 on its own.
            Utils.setBooleanToPrefs(mContext, PREF_KEY_STARTED, true);
            mIsStarted = true;
            // The animation waits for layout so that cView.getHeight() has a measured value. The
            // listener removes itself after the first pass, so the animation starts only once.
            cView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ExpandAnimation expandAni = new ExpandAnimation(holder.drawer, cView.getHeight());
                    // Waits 800 ms before expanding.
                    expandAni.setStartOffset(800);
                    holder.drawer.startAnimation(expandAni);
                    // The fragment keeps this drawer as the last one opened.
                    mFragment.setLastOpenedDrawer(holder.drawer);
                    cView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }

        // The action listeners are set on every bind, so a recycled row acts on the tweet it shows.
        holder.retweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so a second tap can't send a second request
                // before the fragment answers. setRetweeted later redraws it in the pressed state.
                holder.retweet.setEnabled(false);
                // The fragment gets position plus one, not the adapter index, so the first row is
                // sent as 1.
                mFragment.retweetStatus(entry, position + 1);
            }
        });

        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.favorite.setEnabled(false);
                mFragment.favoriteStatus(entry, position + 1);
            }
        });

        holder.hideuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideUser(mContext, entry);
                // The user is stored as hidden first, so when the fragment rebuilds the list at
                // this position the new adapter filters that user out.
                mFragment.reinitList(position, false);
            }
        });

        // Cleared on the bind of the requested row only, so its expansion happens once.
        if (position == mWidgetClick) mWidgetClick = -1;
        return view;
    }

    /**
     * position is an adapter index into the filtered list. The tweet is changed in place, and the
     * redraw then shows the pressed, disabled retweet icon and the count plus one.
     */
    public void setRetweeted(int position) {
        getItem(position).setIsRetweetedByMe(1);
        getItem(position).setNumberOfRetweets(getItem(position).getNumberOfRetweets() + 1);
        notifyDataSetChanged();
    }

    /**
     * Same as setRetweeted, but for the favourite flag and the favourite count.
     */
    public void setFavorited(int position) {
        getItem(position).setIsFavoritedByMe(1);
        getItem(position).setNumberOfFavs(getItem(position).getNumberOfFavs() + 1);
        notifyDataSetChanged();
    }

    /**
     * Stores the row to open and redraws the rows. getView opens that row's drawer on its next
     * bind and then resets the value to -1.
     */
    public void setWidgetClick(int position) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("WidgetClick").build());
        mWidgetClick = position;
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views; one is created per inflated row and kept as the view's tag.
     */
    static class ViewHolder {
        TextView  name;
        TextView  user;
        TextView  text;
        TextView  date;
        TextView  retweet;
        TextView  favorite;
        TextView  hideuser;
        ImageView avatar;
        View      drawer;
        View      divider;
        ImageView circle;
        ImageView media;
    }
}
