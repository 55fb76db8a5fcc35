package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring

/** The periods of the recurring stats tabs; screens pass the ordinal. */
enum class LastPeriod {
    LAST_WEEK,
    LAST_MONTH,
    LAST_YEAR
}
