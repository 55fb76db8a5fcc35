package com.dorsafen.goalswizard.wizard.database.models

/** The priority of an activity, sub task or occurrence. */
enum class PriorityType {
    Normal, High, Highest
}
