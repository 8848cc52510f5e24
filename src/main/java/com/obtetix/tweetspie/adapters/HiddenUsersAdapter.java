/*
 * Shows the user's hidden users as rows with a name, an "@" handle and a round avatar, and lets
 * each row be removed with its add icon. The constructor keeps the given list itself, not a copy,
 * so a removal also shortens the caller's list. Each removal passes the shortened list to
 * Utils.showUser and then redraws the rows.
 */
package com.obtetix.tweetspie.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetix.tweetspie.R;
import com.obtetix.tweetspie.model.TweetsObject;
import com.obtetix.tweetspie.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HiddenUsersAdapter extends BaseAdapter {

    private final Context           mContext;
    /**
     * The list the rows are drawn from. A null list passed in becomes an empty one, so getCount
     * returns 0 instead of throwing.
     */
    private       List<TweetsObject> mList;

    public HiddenUsersAdapter(Context context, List<TweetsObject> list) {
        mContext = context;
        mList = list;
        if (mList == null) {
            mList = new ArrayList<TweetsObject>();
        }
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
        // Every row reports id 0, so row ids can't tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        // Row views are reused. A new row is inflated once, and its child views are kept in a
        // ViewHolder tag so later binds can skip findViewById.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_hidden_users, null);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.txt_list_tweet_name);
            holder.user = (TextView) view.findViewById(R.id.txt_list_tweet_user);
            holder.avatar = (ImageView) view.findViewById(R.id.img_list_tweet_avatar);
            holder.add = (ImageView) view.findViewById(R.id.img_list_tweet_add);
            view.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) view.getTag();

        final TweetsObject entry = getItem(i);

        // The listener is set again on every bind so that a reused row removes the user it shows
        // now. It captures the entry, not the position, so it removes that object even if the rows
        // have moved since the bind.
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mList.remove(entry);
                Utils.showUser(mContext, mList);
                notifyDataSetChanged();
            }
        });

        holder.name.setText(entry.getName());
        holder.user.setText("@" + entry.getScreenName());

        // No image request is made for a null or empty avatar URL: the row's pending one is
        // cancelled and it shows the empty image.
        if (entry.getAvatarUrl() != null && entry.getAvatarUrl().length() != 0) {
            Picasso.with(mContext).load(entry.getAvatarUrl()).error(R.drawable.ic_action_empty).placeholder(R.drawable.ic_action_empty).transform(Utils.circularAvatarTransformation()).into(holder.avatar);
        } else {
            Picasso.with(mContext).cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.drawable.ic_action_empty);
        }

        return view;
    }

    /**
     * Caches a row's child views; one per inflated row.
     */
    static class ViewHolder {
        TextView  name;
        TextView  user;
        ImageView avatar;
        ImageView add;
    }

}
