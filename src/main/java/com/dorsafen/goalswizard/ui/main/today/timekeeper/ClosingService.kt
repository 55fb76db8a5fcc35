package com.dorsafen.goalswizard.ui.main.today.timekeeper

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Runs while the timekeeper screen is in the background; when the app is removed from the recent
 * tasks it lets the open timekeeper save (TimeKeeperController.onClose) and stops.
 */
class ClosingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        TimeKeeperController.onClose()
        stopSelf()
    }
}
