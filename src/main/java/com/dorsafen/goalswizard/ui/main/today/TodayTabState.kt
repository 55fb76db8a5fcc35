package com.dorsafen.goalswizard.ui.main.today

/** Which day the Today tab shows: today, yesterday or another day. */
enum class TodayTabState {
    Today,
    Yesterday,
    OtherDay
}
