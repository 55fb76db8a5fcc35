package com.dorsafen.goalswizard.wizard.database.models

/** The part of the day a Today section stands for. */
enum class DayPartType {
    Morning, Afternoon, Evening;

    /** The number the examples screen reads (its dayPartType argument): 1 morning, 2 afternoon, 3 evening. */
    val value: Int get() = ordinal + 1
}
