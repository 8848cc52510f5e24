/*
 * Static helpers for colour palettes, preferences, hidden and interacted users, avatar shaping and
 * relative time text. The four palettes are parallel five-entry lists that initColors must fill
 * before any palette getter is called, and every getter cycles its index modulo five. The
 * hidden-user and interacted-user lists live as Gson JSON strings in the shared preference file;
 * every write uses commit, so it finishes before the method returns.
 */
package com.obtetix.tweetspie.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtetix.tweetspie.R;
import com.obtetix.tweetspie.model.InteractedUsers;
import com.obtetix.tweetspie.model.TweetsObject;
import com.squareup.picasso.Transformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.obtetix.tweetspie.utils.Const.MAX_INTERACTED_USERS;
import static com.obtetix.tweetspie.utils.Const.PREFERENCE_NAME;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_INTERACTED_USERS;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_BLACKLIST;

/**
 * Static helpers for preferences, colour palettes and display formatting. All preference access
 * uses the file named PREFERENCE_NAME in private mode.
 */
public class Utils {

    /**
     * Parallel lists in the order blue, red, green, yellow, purple, so one index picks a matching
     * line colour, full colour, circle and divider. They stay null until initColors runs, and a
     * getter called before that throws.
     */
    private static ArrayList<Integer> mListColors;
    private static ArrayList<Integer> mListColorsFull;
    private static ArrayList<Integer> mListCircles;
    private static ArrayList<Integer> mListDividers;

    /**
     * Both products are evaluated in int before widening to long; 86,400,000 fits within int's
     * range.
     */
    private static final long MILLIS_HOUR = 1000 * 60 * 60;
    private static final long MILLIS_DAY = 1000 * 60 * 60 * 24;

    public static void initColors(Context context) {

        // The guard makes repeated calls do nothing, so only the first caller's Context supplies
        // the resource values.
        if (mListColors == null || mListColors.size() == 0) {
            mListColors = new ArrayList<>();
            mListColors.add(context.getResources().getColor(R.color.line_blue));
            mListColors.add(context.getResources().getColor(R.color.line_red));
            mListColors.add(context.getResources().getColor(R.color.line_green));
            mListColors.add(context.getResources().getColor(R.color.line_yellow));
            mListColors.add(context.getResources().getColor(R.color.line_purple));

            mListColorsFull = new ArrayList<>();
            mListColorsFull.add(context.getResources().getColor(R.color.line_blue_full));
            mListColorsFull.add(context.getResources().getColor(R.color.line_red_full));
            mListColorsFull.add(context.getResources().getColor(R.color.line_green_full));
            mListColorsFull.add(context.getResources().getColor(R.color.line_yellow_full));
            mListColorsFull.add(context.getResources().getColor(R.color.line_purple_full));

            mListCircles = new ArrayList<>();
            mListCircles.add(R.drawable.ic_circle_blue);
            mListCircles.add(R.drawable.ic_circle_red);
            mListCircles.add(R.drawable.ic_circle_green);
            mListCircles.add(R.drawable.ic_circle_yellow);
            mListCircles.add(R.drawable.ic_circle_purple);

            mListDividers = new ArrayList<>();
            mListDividers.add(R.drawable.divider_blue);
            mListDividers.add(R.drawable.divider_red);
            mListDividers.add(R.drawable.divider_green);
            mListDividers.add(R.drawable.divider_yellow);
            mListDividers.add(R.drawable.divider_purple);
        }
    }

    /**
     * Cycles through the five colours: pos 7 gives 7 % 5 = 2, green. A negative pos gives a
     * negative remainder and an out-of-range index.
     */
    public static int getColor(int pos) {
        return mListColors.get(pos % mListColors.size());
    }

    /**
     * The full colour, circle and divider getters share getColor's five-step cycle, so the same
     * pos picks entries of the same hue.
     */
    public static int getFullColor(int pos) {
        return mListColorsFull.get(pos % mListColors.size());
    }

    public static int getCircle(int pos) {
        return mListCircles.get(pos % mListColors.size());
    }

    public static int getDivider(int pos) {
        return mListDividers.get(pos % mListColors.size());
    }

    /**
     * Appends the whole tweet object to the stored hidden list with no duplicate check, so hiding
     * the same user twice stores two entries. Unlike getHiddenUsers, it does not catch a parse
     * failure of the stored JSON.
     */
    public static void hideUser(Context context, TweetsObject object) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        List<TweetsObject> list;

        String json = prefs.getString(PREF_KEY_TWITTER_BLACKLIST, null);

        if (json == null) {
            list = new ArrayList<>();
        } else {
            list = gson.fromJson(json, new TypeToken<List<TweetsObject>>() {
            }.getType());
        }

        list.add(object);

        json = gson.toJson(list, new TypeToken<List<TweetsObject>>() {
        }.getType());

        prefs.edit().putString(PREF_KEY_TWITTER_BLACKLIST, json).commit();
    }

    /**
     * Replaces the stored hidden list with the given one, so callers pass the list with the shown
     * users already removed. A null or empty list deletes the key, and getHiddenUsers then returns
     * an empty list.
     */
    public static void showUser(Context context, List<TweetsObject> list) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        if (list == null || list.isEmpty()) {
            prefs.edit().remove(PREF_KEY_TWITTER_BLACKLIST).commit();
        } else {
            Gson gson = new Gson();
            String json = gson.toJson(list, new TypeToken<List<TweetsObject>>() {
            }.getType());
            prefs.edit().putString(PREF_KEY_TWITTER_BLACKLIST, json).commit();
        }
    }

    /**
     * Returns an empty list when nothing is stored. When the stored JSON cannot be parsed, it also
     * deletes the key so later reads start clean.
     */
    public static List<TweetsObject> getHiddenUsers(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        List<TweetsObject> list;
        String json = prefs.getString(PREF_KEY_TWITTER_BLACKLIST, null);
        if (json == null) {
            list = new ArrayList<>();
        } else {
            try {
                list = gson.fromJson(json, new TypeToken<List<TweetsObject>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                prefs.edit().remove(PREF_KEY_TWITTER_BLACKLIST).commit();
                list = new ArrayList<>();
            }
        }
        return list;
    }

    /**
     * The user ids of getHiddenUsers, for the lists that leave those users out.
     */
    public static Set<Long> getHiddenUserIds(Context context) {
        // A set, so duplicate entries left by hideUser collapse to one id.
        Set<Long> ids = new HashSet<>();
        for (TweetsObject user : getHiddenUsers(context)) {
            ids.add(user.getUserId());
        }
        return ids;
    }

    /**
     * Builds a Picasso transformation that clips the avatar to a circle and draws a white ring on
     * its edge. The key is what Picasso caches the transformed result under.
     */
    public static Transformation circularAvatarTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap bitmap) {
                // Draws into a new ARGB_8888 bitmap so the area outside the circle stays
                // transparent.
                Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                BitmapShader shader = new BitmapShader(bitmap,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Paint paint = new Paint();
                paint.setShader(shader);
                paint.setAntiAlias(true);
                paint.setDither(true);

                Paint paint_white = new Paint();
                paint_white.setColor(Color.parseColor("#ffffff"));
                paint_white.setAntiAlias(true);
                paint_white.setDither(true);
                paint_white.setStyle(Paint.Style.STROKE);
                paint_white.setStrokeWidth(4.0f);

                Canvas c = new Canvas(circleBitmap);

                // Both circles use width / 2 as radius and centre: a 96×96 image gets centre (48,
                // 48) and radius 48, and the 4-pixel ring sits at radius 46.3, inside the edge.
                c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                        bitmap.getWidth() / 2, paint);

                c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                        bitmap.getWidth() / 2 - 1.7f, paint_white);

                try {
                    // Picasso's Transformation contract requires recycling the source when a new
                    // bitmap is returned.
                    bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                return circleBitmap;
            }

            @Override
            public String key() {
                return "circular";
            }
        };
    }

    /**
     * Formats an age as minutes under an hour, whole hours under a day, and otherwise the day
     * number and abbreviated month in US English. For example, a 90-minute-old tweet gives
     * 5,400,000 / 3,600,000 = "1h", and a 45-minute-old one gives "45m". A timestamp in the future
     * gives a negative diff, which falls into the minutes branch.
     */
    public static String calculateDate(long timestamp) {

        long diff = System.currentTimeMillis() - timestamp;

        // 0 is the TweetsObject default date, so a tweet without a date shows no text.
        if (timestamp == 0) return "";
        if (diff < MILLIS_HOUR)
            return "" + (diff / (1000 * 60)) + "m";
        if (diff < MILLIS_DAY)
            return "" + (diff / MILLIS_HOUR) + "h";
        else {
            SimpleDateFormat format = new SimpleDateFormat("d MMM", Locale.US);
            return format.format(new Date(timestamp));
        }
    }

    /**
     * Reports only that some network is active, not that it is connected or reaches the internet.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Each preference helper commits synchronously. The getters default to 0, null and false for a
     * missing key.
     */
    public static void setLongToPrefs(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(key, value).commit();
    }

    public static long getLongFromPrefs(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(key, 0);
    }

    public static void setStringToPrefs(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).commit();
    }

    public static String getStringFromPrefs(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    public static void setBooleanToPrefs(Context context, String key, Boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, value).commit();
    }

    public static Boolean getBooleanFromPrefs(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * Removes every key in the file, including the OAuth token and secret, the backoff hours and
     * the hidden and interacted users.
     */
    public static void clearPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    /**
     * Returns 2 when the name matches a stored interacted name, ignoring case, and 1 otherwise,
     * including when no names are stored. Passed as getRank's modifier, a 2 doubles that tweet's
     * rank.
     */
    public static long getFavoriteModifier(InteractedUsers interactedUsers, String name) {

        long favoriteModifier = 1;

        boolean isInteracted = false;

        List<String> names = interactedUsers.getNames();

        if (names != null) {
            for (String userName : names) {
                if (userName.equalsIgnoreCase(name)) {
                    isInteracted = true;
                }
            }

            if (isInteracted) favoriteModifier = 2;
        }

        return favoriteModifier;
    }

    /**
     * Appends the name to the stored list, first dropping the oldest entry at index 0 when the
     * list is over MAX_INTERACTED_USERS. With 10 names stored, nothing is dropped and the list
     * grows to 11; with 11, one is removed and one added, so the list stays at 11. Repeated names
     * are stored again.
     */
    public static void setInteractedUser(Context context, String name) {
        Gson gson = new Gson();
        InteractedUsers interactedUsers;
        String json = Utils.getStringFromPrefs(context, PREF_KEY_INTERACTED_USERS);

        if (json == null) {
            interactedUsers = new InteractedUsers();
            interactedUsers.setNames(new ArrayList<String>());

        } else {
            interactedUsers = gson.fromJson(json, InteractedUsers.class);
        }

        List<String> names = interactedUsers.getNames();
        if (names.size() > MAX_INTERACTED_USERS) names.remove(0);
        names.add(name);

        interactedUsers.setNames(names);
        Utils.setStringToPrefs(context, PREF_KEY_INTERACTED_USERS, gson.toJson(interactedUsers, InteractedUsers.class));

    }

}
