package com.dorsafen.goalswizard.wizardenums

/** What the activity details screen is opened for. */
enum class ActivityDetailState {
    ADD_ACTIVITY, ADD_ROUTINE, EDIT_ACTIVITY, FIRST_ACTIVITY, FIRST_MORNING_ROUTINE
}
