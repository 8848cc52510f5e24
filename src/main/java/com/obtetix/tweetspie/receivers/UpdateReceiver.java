package com.obtetix.tweetspie.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.obtetix.tweetspie.services.UpdateService;
import com.obtetix.tweetspie.utils.Utils;

import java.util.Calendar;

import static com.obtetix.tweetspie.utils.Const.EXTRA_REQUEST_COUNT;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_CURRENT_BACKOFF_HOURS;

/**
 * This BroadcastReceiver is triggered by an AlarmManager,
 * when it receives a broadcast, it schedules itself again with the AlarmManager,
 * and triggers UpdateService if internet is connected, and if device battery level is not below 30%,
 * UpdateService is not triggered between 2 AM and 7 AM.
 */
public class UpdateReceiver extends BroadcastReceiver {

    /**
     * Reschedules before any early return, so the alarm chain continues even when this run skips
     * the update.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        //Increase the backoff by one hour on every run, up to 24 hours
        long currentBackoffHours = Utils.getLongFromPrefs(context, PREF_KEY_CURRENT_BACKOFF_HOURS);
        // A missing pref reads as 0, so the first run waits 1 hour and each later run waits one
        // hour longer.
        currentBackoffHours++;

        if (currentBackoffHours > 24) currentBackoffHours = 24;
        Utils.setLongToPrefs(context, PREF_KEY_CURRENT_BACKOFF_HOURS, currentBackoffHours);

        //Schedule the next run after the current backoff
        Intent alarmIntent = new Intent(context, UpdateReceiver.class);
        // The same intent with request code 0 gives the same PendingIntent, so set replaces any
        // pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so the alarm fires at the next wake after this time. At
        // the 24-hour cap the delay is 86,400,000 ms.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + currentBackoffHours * 60 * 60 * 1000, pendingIntent);

        // Runs from hours 2 to 6 are skipped; 1:59 and 7:00 both proceed.
        Calendar cal = Calendar.getInstance();

        //avoid night updates
        if (cal.get(Calendar.HOUR_OF_DAY) > 1 && cal.get(Calendar.HOUR_OF_DAY) < 7) return;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) return; //no active connection, do not update

        int requestCount = 0;
        // Other connection types, and mobile while roaming, leave requestCount at 0.
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            requestCount = 3; //connected to wifi
        else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && !tm.isNetworkRoaming())
            requestCount = 1; //connected to mobile and not roaming

        // -1 marks a value that could not be read; the battery is then taken as 50%, so the update
        // proceeds.
        int level = -1;
        int scale = -1;
        try {
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        float batteryPercentage;
        if(level == -1 || scale == -1) {
            batteryPercentage = 50.0f;
        } else {
            // For example, level 45 with scale 100 gives 45%.
            batteryPercentage = (float) level / scale * 100.0f;
        }


        //if battery below 30%
        if (batteryPercentage < 30.0f) return;

        Intent i = new Intent(context, UpdateService.class);
        i.putExtra(EXTRA_REQUEST_COUNT, requestCount);
        context.startService(i);
    }
}
