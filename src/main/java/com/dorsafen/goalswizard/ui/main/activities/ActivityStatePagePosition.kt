package com.dorsafen.goalswizard.ui.main.activities

/** The pages of the to-do stats (week, month, year); screens compare the ordinal with the page position. */
enum class ActivityStatePagePosition {
    Week,
    Month,
    Year
}
