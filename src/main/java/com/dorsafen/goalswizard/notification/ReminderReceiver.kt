/*
 * Turns a reminder alarm's extras into a notification. The type picks the notifyId that the tapped
 * notification hands to SplashActivity, and the id keys both the notification and its
 * PendingIntent. The title and message come straight from the intent.
 */
package com.dorsafen.goalswizard.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.launcher.SplashActivity
import com.dorsafen.goalswizard.wizard.ReminderManager
import com.dorsafen.goalswizard.wizard.USE_APP_NOTIFY_ID

/**
 * Posts the notification of an alarm ReminderManager set. A tap opens the app with the extra "notifyId": 3 for the
 * "use the app" reminder, 1 for activities and the timekeeper, 2 for goals.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing id falls back to 0; alarms with the same id replace each other's notification
        // and share one PendingIntent, whose extras FLAG_UPDATE_CURRENT overwrites.
        val id = intent.getIntExtra(ReminderManager.EXTRA_ID, 0)
        // Any other or missing type, including every task type, maps to 1.
        val notifyId = when (intent.getStringExtra(ReminderManager.EXTRA_TYPE)) {
            NotificationItemType.USE_APP_REMINDER.name -> USE_APP_NOTIFY_ID
            NotificationItemType.GOAL_REMINDER.name -> 2
            else -> 1
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8; creating the same channel again leaves the existing
        // one in place, refreshing only its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.reminders), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12.
        val open = PendingIntent.getActivity(
            context, id, Intent(context, SplashActivity::class.java).putExtra("notifyId", notifyId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_goals_launcher)
            .setContentTitle(intent.getStringExtra(ReminderManager.EXTRA_TITLE))
            .setContentText(intent.getStringExtra(ReminderManager.EXTRA_MESSAGE))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }

    companion object {
        const val CHANNEL_ID = "reminders"
    }
}
