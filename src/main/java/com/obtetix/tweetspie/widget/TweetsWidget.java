/*
 * Binds each widget's list to StackWidgetService through RemoteViews and gives all rows one
 * PendingIntent template that opens MainActivity. Each row supplies its own fill-in extras. After
 * every widget is updated, the manager is told the list data changed, so the service's factories
 * load again.
 */
package com.obtetix.tweetspie.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.obtetix.tweetspie.MainActivity;
import com.obtetix.tweetspie.R;

/**
 * Home-screen widget listing the top tweets that StackWidgetService ranks from the database.
 */
public class TweetsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A tap on a row fills in that row's "status_id" and opens MainActivity.
        PendingIntent openApp = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        for (int id : appWidgetIds) {
            Intent serviceIntent = new Intent(context, StackWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // The data makes each widget's intent distinct, so each gets its own factory.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tweets);
            views.setRemoteAdapter(R.id.list_widget, serviceIntent);
            views.setPendingIntentTemplate(R.id.list_widget, openApp);
            appWidgetManager.updateAppWidget(id, views);
        }
        // Without this call, widgets that already exist would keep the rows they last loaded, even
        // though their adapters were set again.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_widget);
    }
}
