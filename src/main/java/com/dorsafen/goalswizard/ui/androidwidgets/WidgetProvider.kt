/*
 * Fills each placed widget with today's task names. The saved comma-separated id order is parsed,
 * tasks are loaded and matched by objectId, and the names are joined one per line.
 * sendRefreshBroadcast triggers the same onUpdate for all widget ids.
 */
package com.dorsafen.goalswizard.ui.androidwidgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.launcher.SplashActivity
import com.dorsafen.goalswizard.wizard.database.models.Task
import kotlinx.coroutines.runBlocking

/**
 * The home-screen widget: today's activities by name, in the order the Today screen last showed them
 * (PrefManager.widgetTodayOrder); a tap opens the app.
 */
class WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Non-numeric entries are dropped and a missing order gives an empty list, e.g. "5,x,7"
        // gives [5, 7].
        val order = PrefManager.widgetTodayOrder?.split(",")?.mapNotNull { it.toLongOrNull() } ?: listOf()
        // runBlocking holds the broadcast's thread until the tasks are loaded; an empty order
        // skips the load.
        val tasks: Map<Long, Task> = if (order.isEmpty()) mapOf() else runBlocking { Task.get().await() }.associateBy { it.objectId }
        // Ids with no loaded task are skipped, and repeated names show once.
        val names = order.mapNotNull { tasks[it]?.name }.distinct()
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, SplashActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        appWidgetIds.forEach { id ->
            val views = RemoteViews(context.packageName, R.layout.widget_today)
            views.setTextViewText(R.id.widget_today_list, names.joinToString("\n"))
            views.setOnClickPendingIntent(R.id.widget_today_root, open)
            appWidgetManager.updateAppWidget(id, views)
        }
    }

    companion object {
        /** Asks every placed widget to redraw. */
        fun sendRefreshBroadcast(context: Context) {
            val ids = AppWidgetManager.getInstance(context)
                ?.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java)) ?: return
            // With no widget placed, nothing is sent.
            if (ids.isEmpty()) return
            context.sendBroadcast(Intent(context, WidgetProvider::class.java).apply {
                // This explicit update broadcast to this provider is delivered by the framework to
                // onUpdate with these ids.
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            })
        }
    }
}
