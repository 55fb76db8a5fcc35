package com.dorsafen.goalswizard.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.wizard.checkGoalReminders
import com.dorsafen.goalswizard.wizard.checkTaskReminders
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * MainActivity's clock receiver: each minute tick, and each change of the clock or time zone, moves the screens that
 * follow the clock on (TimeLineController). When the clock is changed, or a tick starts a new day, the reminders are
 * set again (their alarms are at fixed moments; a new day brings the routines' next occurrences).
 */
class TimeTickReceiver : BroadcastReceiver() {

    private var day = Date().removeTime()

    override fun onReceive(context: Context, intent: Intent) {
        TimeLineController.updateTimeLine()
        val today = Date().removeTime()
        if (intent.action == Intent.ACTION_TIME_TICK && today == day) return
        day = today
        checkTaskReminders(false)
        checkGoalReminders()
        GlobalScope.launch(Dispatchers.IO) { checkRoutineRemindersAsync() }
    }
}
