package com.dorsafen.goalswizard.habits

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.removeTime
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The data the habits and stats tests start from, and ways to wait for and read what a screen shows. */
object HabitsTestSupport {

    val today: Date get() = Date().removeTime()

    /** A daily habit (type "Habit") or routine scheduled from [daysAgo] days back, saved. */
    fun daily(name: String, daysAgo: Int, habit: Boolean, target: Double? = null): Task = runBlocking {
        Task(isRecurring = true).apply {
            this.name = name
            if (habit) type = "Habit"
            safeRepeatType = "PerDay"
            safeRepeatDays = "1,2,3,4,5,6,7"
            repeatCount = 1
            safeScheduleDate = today.addDays(-daysAgo)
            numericalTarget = target
            objectId = save().await()
        }
    }

    /** A stored occurrence of [task] [daysAgo] days back. */
    fun occurrence(task: Task, daysAgo: Int, status: String, result: Double? = null): TaskOccurrence = runBlocking {
        TaskOccurrence(task.objectId, status = status, date = today.addDays(-daysAgo), result = result?.toString()).apply {
            dailyResult = result
            objectId = save().await()
        }
    }

    /** A to-do dated [daysAgo] days back. */
    fun toDo(name: String, daysAgo: Int, completed: Boolean): Task = runBlocking {
        Task(date = today.addDays(-daysAgo), isRecurring = false).apply {
            this.name = name
            if (completed) status = "Completed"
            objectId = save().await()
        }
    }

    fun occurrences(): List<TaskOccurrence> = runBlocking { TaskOccurrence.get().await() }

    /** Lets the main looper, frames and Room's background work run until [done] holds (10 s at most). */
    fun waitUntil(done: () -> Boolean): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Opens a destination of the app's graph from the screen now shown, with [args]. */
    fun open(main: MainActivity, destination: Int, args: Bundle? = null) {
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(destination, args)
        AppLauncher.idle()
    }

    /** Every text shown under [view]. */
    fun texts(view: View?): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
