/*
 * Tests the home-screen widget and the background update under Robolectric: the rows
 * StackWidgetService's factory builds, the MainActivity intent a tap on a row starts, the alarm
 * that fires UpdateReceiver, and the UpdateService run that reloads the timeline and redraws the
 * widget. It also covers the hours, network, battery and backoff that decide whether an update
 * starts. localTime and network set those conditions through the default time zone and
 * Robolectric's connectivity shadow, and restoreTimeZone undoes the zone after every test.
 */
package com.obtetix.tweetspie;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.obtetix.tweetspie.database.TweetsDatabase;
import com.obtetix.tweetspie.model.TweetsObject;
import com.obtetix.tweetspie.receivers.UpdateReceiver;
import com.obtetix.tweetspie.services.UpdateService;
import com.obtetix.tweetspie.utils.Utils;
import com.obtetix.tweetspie.widget.StackWidgetService;
import com.obtetix.tweetspie.widget.TweetsWidget;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

public class WidgetAndUpdateTest extends AppHarness {

    /** The factory StackWidgetService gives the widget's list, with its rows loaded. */
    private RemoteViewsService.RemoteViewsFactory factory() {
        // Each call builds and creates a fresh service, so the factory reflects what is stored at
        // that moment; onDataSetChanged has to run before getViewAt or getItemId, the order a
        // launcher keeps.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(StackWidgetService.class)
                .create().get().onGetViewFactory(new Intent(context, StackWidgetService.class));
        factory.onDataSetChanged();
        return factory;
    }

    /** Row i of the widget's list as the home screen shows it, built by StackWidgetService. */
    private View widgetRow(int i) throws Exception {
        RemoteViewsService.RemoteViewsFactory factory = factory();
        // The home screen asks for rows off its main thread.
        RemoteViews row = Executors.newSingleThreadExecutor().submit(() -> factory.getViewAt(i)).get();
        // With this flag, as on rows a launcher takes from a collection, a row reacts to clicks
        // through fill-in intents, so the tap below behaves as on a home screen.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return row.apply(context, new FrameLayout(context));
    }

    @Test
    public void widgetShowsTheTopTweetsAndATapOpensThatTweet() throws Exception {
        // The rows below are expected in this order, 101 then 102, so user 10's status must
        // survive the hiding of user 100.
        signIn(status(101, 10, 9, 0, 0), status(102, 20, 5, 0, 0), status(103, 30, 1, 0, 0));
        // A hidden user 100 leaves user 10, whose id is part of 100's.
        TweetsObject hidden = new TweetsObject();
        hidden.setUserId(100);
        Utils.hideUser(context, hidden);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Recreating views on every update gives each update a new view object, so comparing
        // identities tells whether an update happened.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(TweetsWidget.class, R.layout.widget_tweets);
        View placed = widgets.getViewFor(id);
        // Pausing MainActivity is what triggers the widget update checked here, and the update
        // only runs once the main looper is idled.
        main.pause();
        shadowOf(getMainLooper()).idle();
        assertNotSame(placed, widgets.getViewFor(id));

        // Each expected row is user, text and the resource name of the row's background, which
        // alternates by position: white for row 0, gray for row 1.
        String[] rows = {"@u10 Tweet 101 background_widget_white", "@u20 Tweet 102 background_widget_gray"};
        for (int i = 0; i < rows.length; i++) {
            View row = widgetRow(i);
            ImageView background = (ImageView) row.findViewById(R.id.img_background);
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.txt_list_tweet_user)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txt_list_tweet_text)).getText() + " "
                    + context.getResources().getResourceEntryName(shadowOf(background.getDrawable()).getCreatedFromResId()));
        }

        // Each row keeps its tweet's id, so the home screen does not mix up rows.
        RemoteViewsService.RemoteViewsFactory factory = factory();
        // Item ids are the status ids, not positions: row 0 gives 101, row 1 gives 102.
        assertEquals(101, factory.getItemId(0));
        assertEquals(102, factory.getItemId(1));

        // The home screen shows the factory's rows in the widget's list; a tap on the second one:
        ListView list = (ListView) widgets.getViewFor(id).findViewById(R.id.list_widget);
        list.setAdapter(new ArrayAdapter<View>(context, 0, new View[] {widgetRow(0), widgetRow(1)}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position);
            }
        });
        // A ListView only creates its child views during layout; without measure and layout,
        // getChildAt(1) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // status_id is 1, the row's position, not the tweet id 102 that getItemId gave for that
        // row.
        assertEquals(1, tap.getIntExtra("status_id", -1));

        // MainActivity opens that row's drawer, on a fresh start and when it is already open.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, new Intent(tap)).setup().get();
        settle();
        assertEquals(View.VISIBLE, drawerVisibility(fresh, 1));
        // The first activity is resumed again before it gets the intent, so the drawer opens in a
        // MainActivity that is already running.
        main.resume().newIntent(new Intent(tap));
        settle();
        assertEquals(View.VISIBLE, drawerVisibility(main.get(), 1));
    }

    @After
    public void restoreTimeZone() {
        // A null default brings back the zone the JVM started with, so a zone pinned by localTime
        // never leaks into later tests.
        TimeZone.setDefault(null);
    }

    /** Pins the local time of day through the default time zone. */
    private static void localTime(int hour, int minute) {
        long dayMillis = 24 * 3600000L;
        // The epoch starts at UTC midnight, so currentTimeMillis modulo a day is the UTC time of
        // day; the offset is the wanted time minus that, modulo a day. At 10:00 UTC, localTime(12,
        // 30) gives +2:30.
        long offset = Math.floorMod(hour * 3600000L + minute * 60000L - System.currentTimeMillis(), dayMillis);
        // Offsets over half a day are moved down a day to stay within twelve hours: at 06:00 UTC,
        // localTime(1, 59) gives 19:59, so -4:01. The zone has no daylight saving, so the pinned
        // time only moves with the real clock.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > dayMillis / 2 ? offset - dayMillis : offset), "pinned"));
    }

    private static void network(int type) {
        // A negative type leaves no active network; any other type installs a connected network of
        // that type.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
    }

    /** Fires UpdateReceiver as its alarm does; the request count UpdateService is started with, or -1. */
    private int runUpdateReceiver() {
        context.sendBroadcast(new Intent(context, UpdateReceiver.class));
        shadowOf(getMainLooper()).idle();
        // This is null when the receiver started no service, which is how a declined update shows
        // as -1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return service == null ? -1 : service.getIntExtra("request_count", -1);
    }

    private long nextAlarmInHours(AlarmManager alarms) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(UpdateReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Rounding to whole hours absorbs the time spent since the alarm was set: 3,599,000 ms
        // left gives 1.
        return Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 3600000.0);
    }

    @Test
    public void backgroundUpdateLoadsTheTimelineAndRefreshesTheWidget() throws Exception {
        signIn(statuses(300));
        Utils.setLongToPrefs(context, "timeline_timestamp", System.currentTimeMillis());
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertEquals(1, nextAlarmInHours(alarms));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(TweetsWidget.class, R.layout.widget_tweets);
        View placed = widgets.getViewFor(id);

        localTime(12, 30);
        network(ConnectivityManager.TYPE_MOBILE);
        // Robolectric only records the service start that UpdateReceiver makes; the service is run
        // by hand below with that same intent, so it gets the request count the receiver chose.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Once an update has run, the next alarm has moved from one hour ahead to two.
        assertEquals(2, nextAlarmInHours(alarms));

        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())));
        // On a mobile connection one page of 200 is read.
        assertEquals(200, new TweetsDatabase(context).getAllRecords().size());
        shadowOf(getMainLooper()).idle();
        assertNotSame(placed, widgets.getViewFor(id));
    }

    @Test
    public void updateRunsByDayOnANetworkWithBatteryAndBacksOff() {
        // On Wi-Fi an update asks for 3 pages, against 1 page of 200 on mobile above. Updates run
        // from 7:00 through 1:59: 7:00 and 1:59 start a service, while 2:00 and 6:59 do not.
        network(ConnectivityManager.TYPE_WIFI);
        localTime(7, 0);
        assertEquals(3, runUpdateReceiver());
        localTime(1, 59);
        assertEquals(3, runUpdateReceiver());
        localTime(2, 0);
        assertEquals(-1, runUpdateReceiver());
        localTime(6, 59);
        assertEquals(-1, runUpdateReceiver());

        localTime(12, 0);
        network(-1);
        assertEquals(-1, runUpdateReceiver());
        network(ConnectivityManager.TYPE_WIFI);
        // Sent sticky, the way the system sends battery state, so it can still be read later; 29
        // of 100 is 29%, a level at which no update starts.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 29).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(-1, runUpdateReceiver());

        // Starting from a stored backoff of 23, two more runs put the next alarm 24 hours out. The
        // battery is still at 29%, so these runs start no service, yet they still set the alarm.
        Utils.setLongToPrefs(context, "current_backoff", 23);
        runUpdateReceiver();
        runUpdateReceiver();
        assertEquals(24, nextAlarmInHours(context.getSystemService(AlarmManager.class)));
    }
}
