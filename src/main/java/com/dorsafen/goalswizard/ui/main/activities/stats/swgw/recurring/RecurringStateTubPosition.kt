package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring

/** The tabs of the routine and habit tracker; screens compare the ordinal with the tab position. */
enum class RecurringStateTubPosition {
    STATS,
    RESULTS,
    TIME
}
