package com.dorsafen.goalswizard.utils

/**
 * The colour themes a user can pick (More > Theme). [value] is what is stored for the choice.
 */
enum class SWTheme(val value: Int) {
    Default(0),
    Theme1(1),
    Theme2(2),
    Theme3(3),
    Theme4(4),
    Dark(5);

    companion object {
        fun fromValue(value: Int): SWTheme = values().firstOrNull { it.value == value } ?: Default
    }
}
