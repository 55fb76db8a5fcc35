package com.dorsafen.goalswizard.wizardenums

/** What the goal details screen is opened for. */
enum class GoalDetailState {
    SET_GOAL, EDIT_GOAL, DUPLICATE_GOAL, DUPLICATE_GOAL_FULL
}
