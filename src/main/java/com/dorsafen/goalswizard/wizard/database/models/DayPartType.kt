package com.dorsafen.goalswizard.wizard.database.models

/** The part of the day a Today section stands for. */
enum class DayPartType {
    Morning, Afternoon, Evening
}
