/*
 * Main screen, shown only to a signed-in user. If no OAuth token is stored, it opens AuthActivity
 * and closes itself. Otherwise it sets a custom action-bar title, builds the navigation drawer,
 * and shows TopTweetsFragment, either reattaching an existing one or creating a new one that
 * carries a position from the widget's launch intent. The drawer's checkboxes write preferences.
 * mVisibilityState and mHidenUsersState keep the values the drawer last showed, and
 * reflectDrawerChanges compares them with the stored ones to decide whether to rebuild the drawer
 * and reload the list. Each pause broadcasts a widget refresh, and a fresh start schedules a
 * one-shot update alarm an hour later.
 */
package com.obtetix.tweetspie;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obtetix.tweetspie.adapters.HiddenUsersAdapter;
import com.obtetix.tweetspie.database.TweetsDatabase;
import com.obtetix.tweetspie.fragments.LoadingFragment;
import com.obtetix.tweetspie.fragments.TopTweetsFragment;
import com.obtetix.tweetspie.receivers.UpdateReceiver;
import com.obtetix.tweetspie.utils.Utils;
import com.obtetix.tweetspie.widget.TweetsWidget;

import java.util.Random;

import static com.obtetix.tweetspie.utils.Const.EXTRA_STATUS_ID;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_CURRENT_BACKOFF_HOURS;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_OAUTH_TOKEN;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_BLACKLIST;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_HIDDEN_USERS;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_RETWEETS_FROM_FRIENDS;

public class MainActivity extends ActionBarActivity {

    /**
     * Links the drawer to the action-bar home icon. onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected all forward to it.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * Retweets-from-friends preference as initDrawerContent last read it. The checkbox listener
     * writes the preference without updating this field, so a toggle shows up as a difference when
     * the drawer closes.
     */
    private boolean mVisibilityState;
    /**
     * Blacklist preference string as initDrawerContent last read it, kept for the same comparison
     * in reflectDrawerChanges.
     */
    private String mHidenUsersState;
    /**
     * Assigned in onCreate only when a new fragment is created; onResume fills it in otherwise.
     * The drawer listeners send their events through it.
     */
    private Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First of all check if the user has logged in
        String token = Utils.getStringFromPrefs(MainActivity.this, PREF_KEY_OAUTH_TOKEN);
        // A null token means no login has been stored, for example after logout cleared
        // preferences. finish() drops this screen from the back stack.
        if (token == null) {
            Intent loginIntent = new Intent(MainActivity.this, AuthActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(loginIntent);
            finish();
        } else {
            setContentView(R.layout.activity_main);

            // set action bar's title
            Utils.initColors(this);
            // The title is a custom view whose two text parts both use the serif font loaded from
            // assets.
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            View actionBarTitle = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            Typeface typeface = Typeface.createFromAsset(getAssets(), "BreeSerif-Regular.otf");
            ((TextView) actionBarTitle.findViewById(R.id.title_tweets)).setTypeface(typeface);
            ((TextView) actionBarTitle.findViewById(R.id.title_pie)).setTypeface(typeface);
            getSupportActionBar().setCustomView(actionBarTitle);

            // set menu drawer
            initMenuDrawer();

            // Get the current fragment, then attach it (null fragment will create a new one).
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
            // An existing TopTweetsFragment or LoadingFragment is reattached. Anything else,
            // including no fragment, falls through and creates a new TopTweetsFragment.
            if ((fragment != null && fragment instanceof TopTweetsFragment) ||
                    fragment instanceof LoadingFragment) {
                getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.layout_main, fragment).commit();
            } else {
                fragment = new TopTweetsFragment();

                // Did the user come here from the widget?
                if (getIntent().getIntExtra(EXTRA_STATUS_ID, -1) != -1) {
                    // The widget's position is passed to the new fragment as its arguments. The
                    // extra is then removed so this intent cannot supply it a second time.
                    Bundle bundle = new Bundle();
                    bundle.putInt(EXTRA_STATUS_ID, getIntent().getIntExtra(EXTRA_STATUS_ID, -1));
                    fragment.setArguments(bundle);
                    fragment.setRetainInstance(true);
                    getIntent().removeExtra(EXTRA_STATUS_ID);
                }

                getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.layout_main, fragment).commit();

                tracker = ((MainApp)getApplication()).getTracker(
                        MainApp.TrackerName.GLOBAL_TRACKER);

                // schedule a widget update in an hour
                Utils.setLongToPrefs(this, PREF_KEY_CURRENT_BACKOFF_HOURS, 1L);
                // The backoff preference is reset to 1 before the one-hour alarm is scheduled, so
                // each fresh start begins at that value.
                Intent updateWidgetIntent = new Intent(this, UpdateReceiver.class);
                PendingIntent sender = PendingIntent.getBroadcast(this, 0, updateWidgetIntent, 0);
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                // RTC does not wake the device. The same intent with request code 0 yields the
                // same PendingIntent, so AlarmManager replaces an earlier pending alarm instead of
                // adding one.
                am.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                        sender);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // -1 means the intent did not come from the widget. The extra is removed so the same
        // intent is not acted on twice.
        int position = intent.getIntExtra(EXTRA_STATUS_ID, -1);
        intent.removeExtra(EXTRA_STATUS_ID);
        if (position != -1) {
            // the user came here by clicking on the widget
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
            // The list is reinitialized at the widget position plus one, for example position 2
            // gives 3. This happens only if a TopTweetsFragment is currently shown.
            if (fragment instanceof TopTweetsFragment) {
                ((TopTweetsFragment) fragment).reinitList(position + 1, true);
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Requires setContentView first, since it looks up the drawer views. On close the drawer gets
     * a new random background and the list may reload. On open only the drawer contents are
     * refreshed. It ends by filling the drawer through initDrawerContent.
     */
    private void initMenuDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_main);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // Utils.getColor is passed a random index from 0 to 99.
                mDrawerLayout.findViewById(R.id.left_drawer).setBackgroundColor(
                        Utils.getColor(new Random().nextInt(100)));
                // check if any changes have been made in the settings
                reflectDrawerChanges(true);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                // make sure that changes are reflected in the contents of the drawer
                reflectDrawerChanges(false);
            }
        };
        mDrawerLayout.findViewById(R.id.left_drawer).setBackgroundColor(
                Utils.getColor(new Random().nextInt(100)));

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Makes the app icon clickable, and onOptionsItemSelected passes that click to the toggle,
        // which opens or closes the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        initDrawerContent();
    }

    /**
     * Rebuilds the drawer when the blacklist preference is null, when the retweets flag differs
     * from mVisibilityState, or when the blacklist text differs, ignoring case, from
     * mHidenUsersState. A null cached string counts as different. For example, toggling retweets
     * from false to true and then closing the drawer rebuilds it, and with refreshContent true it
     * also reloads the list from 0.
     */
    private void reflectDrawerChanges(boolean refreshContent) {
        // check if any changes have been made in the settings
        boolean visibilityState = Utils.getBooleanFromPrefs(MainActivity.this,
                PREF_KEY_TWITTER_RETWEETS_FROM_FRIENDS);
        String hidenUsersState = Utils.getStringFromPrefs(MainActivity.this,
                PREF_KEY_TWITTER_BLACKLIST);
        if ((hidenUsersState == null) || (mVisibilityState != visibilityState) ||
                !hidenUsersState.equalsIgnoreCase(mHidenUsersState)) {
            initDrawerContent();
            if (refreshContent) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
                if (fragment instanceof TopTweetsFragment) {
                    ((TopTweetsFragment) fragment).reinitList(0, false);
                }
            }
        }
    }

    /**
     * Re-reads the preferences into the cached fields and rebinds every checkbox and the
     * hidden-users list. It runs on first setup and again whenever reflectDrawerChanges finds a
     * difference.
     */
    private void initDrawerContent() {
        // show/hide retweets by friends
        mVisibilityState = Utils.getBooleanFromPrefs(MainActivity.this,
                PREF_KEY_TWITTER_RETWEETS_FROM_FRIENDS);
        CheckBox cbxShowRts = (CheckBox) mDrawerLayout.findViewById(R.id.txt_drawer_show_rts_from_friends);
        cbxShowRts.setChecked(mVisibilityState);
        cbxShowRts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sends 1 for checked and 0 for unchecked, then stores the new preference value.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action").setAction("RTsFromFriends")
                        .setValue(isChecked ? 1 : 0).build());
                Utils.setBooleanToPrefs(MainActivity.this, PREF_KEY_TWITTER_RETWEETS_FROM_FRIENDS, isChecked);
            }
        });

        // useless button
        CheckBox cbxUselessButton = (CheckBox) mDrawerLayout.findViewById(R.id.txt_drawer_useless_button);
        cbxUselessButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action").setAction("UselessButton")
                        .setValue(isChecked ? 1 : 0).build());
                // This checkbox changes nothing else: it only recolors the drawer with a new
                // random index.
                mDrawerLayout.findViewById(R.id.left_drawer).setBackgroundColor(
                        Utils.getColor(new Random().nextInt(100)));
            }
        });

        // show/hide hidden users
        mHidenUsersState = Utils.getStringFromPrefs(MainActivity.this, PREF_KEY_TWITTER_BLACKLIST);
        final ListView hiddenUsersList = (ListView) mDrawerLayout.findViewById(R.id.list_drawer_hidden_users);
        // The adapter is rebuilt from the current hidden-users data on every call.
        HiddenUsersAdapter adapter = new HiddenUsersAdapter(MainActivity.this,
                Utils.getHiddenUsers(MainActivity.this));
        hiddenUsersList.setAdapter(adapter);

        boolean hiddenUsersSelected = Utils.getBooleanFromPrefs(MainActivity.this,
                PREF_KEY_TWITTER_HIDDEN_USERS);
        CheckBox cbxShowHiddenUsers = (CheckBox) mDrawerLayout.findViewById(R.id.txt_drawer_hidden_users);
        cbxShowHiddenUsers.setChecked(hiddenUsersSelected);
        // INVISIBLE hides the list but keeps its space in the layout.
        hiddenUsersList.setVisibility(hiddenUsersSelected ? View.VISIBLE : View.INVISIBLE);
        cbxShowHiddenUsers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action").setAction("HiddenUsers")
                        .setValue(isChecked ? 1 : 0).build());
                hiddenUsersList.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                Utils.setBooleanToPrefs(MainActivity.this, PREF_KEY_TWITTER_HIDDEN_USERS, isChecked);
            }
        });

        // logout
        CheckBox cbxLogout = (CheckBox) mDrawerLayout.findViewById(R.id.txt_drawer_logout);
        // Reset to unchecked on every rebuild. Logout runs from a click handler, not a
        // checked-change handler.
        cbxLogout.setChecked(false);
        cbxLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logout clears preferences, which removes the OAuth token, and deletes every
                // saved tweet. After that the next start of this screen goes to AuthActivity.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action").setAction("Logout").build());
                // clear preferences
                Utils.clearPrefs(MainActivity.this);

                // clear all saved tweets
                TweetsDatabase database = new TweetsDatabase(MainActivity.this);
                database.deleteAll();

                // finish current activity
                finish();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes to keep its icon state right.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // True means the toggle handled the home icon tap, so no further handling is done.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // update widget
        Intent update = new Intent(this, TweetsWidget.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Gets the ids of every placed TweetsWidget instance, so the broadcast refreshes all of
        // them each time this screen pauses.
        int ids[] = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, TweetsWidget.class));
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(update);

        // Sets the slide animation for leaving this screen.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // Null when onCreate took the reattach path and never assigned it.
        if (tracker == null) {
            tracker = ((MainApp)getApplication()).getTracker(MainApp.TrackerName.GLOBAL_TRACKER);
        }
        tracker.setScreenName("com.obtetix.tweetspie.MainActivity");
        tracker.send(new HitBuilders.AppViewBuilder().build());
        super.onResume();
    }

}
