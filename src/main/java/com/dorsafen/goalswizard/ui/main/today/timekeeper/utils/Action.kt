package com.dorsafen.goalswizard.ui.main.today.timekeeper.utils

/** Run when a timer ends or a stopwatch reaches its mark. */
interface Action {
    fun run()
}

/** Told the shown time (HH:MM:SS) every second. */
interface TimeTickListener {
    fun onTick(time: CharSequence)
}

internal fun formatSeconds(total: Long): String {
    val s = if (total < 0) 0 else total
    return String.format("%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
}
