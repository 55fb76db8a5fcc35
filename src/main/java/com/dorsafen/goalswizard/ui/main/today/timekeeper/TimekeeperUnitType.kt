package com.dorsafen.goalswizard.ui.main.today.timekeeper

/** How a time was kept; value is what task.unit / occurrence.unit store. */
enum class TimekeeperUnitType(val value: String) {
    STOPWATCH("stopwatch"),
    TIMER("timer")
}
