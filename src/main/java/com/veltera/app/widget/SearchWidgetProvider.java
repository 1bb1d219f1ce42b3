/*
 * Keeps each placed search widget wired so that a tap on its root view opens SearchActivity.
 * onUpdate rebuilds the views for every widget id it receives, and all of them get the same
 * activity PendingIntent.
 */
package com.veltera.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.veltera.app.R;
import com.veltera.app.SearchActivity;
import com.veltera.app.util.AndroidVersion;

public class SearchWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.search_widget);
        Intent intent = new Intent(context, SearchActivity.class);
        // NEW_TASK is needed because the activity is started from outside any activity's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 6.0 FLAG_IMMUTABLE is added; if choosing the flags throws, 0 is used.
        int flags = 0;
        try {
            flags = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ? PendingIntentFlags.extendedFlags() : PendingIntentFlags.baseFlags();
        } catch (Throwable ignored) {
        }
        // Request code 0 and an identical intent give every widget one shared PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes in place rather than duplicating.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static class PendingIntentFlags {
        static int baseFlags() {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }

        static int extendedFlags() {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
    }
}
