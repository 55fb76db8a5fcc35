package com.dorsafen.goalswizard.ui.main.today.timekeeper

/** How an activity's time was kept, as stored in its unit. */
enum class TimekeeperUnitType(val value: String) {
    TIMER("timer"),
    STOPWATCH("stopwatch")
}
