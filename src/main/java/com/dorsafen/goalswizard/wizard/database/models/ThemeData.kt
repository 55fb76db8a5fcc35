package com.dorsafen.goalswizard.wizard.database.models

import com.dorsafen.goalswizard.utils.SWTheme

/**
 * One entry of the theme list: its label, its swatch colour (a resolved colour int) and the [SWTheme] value it
 * stands for.
 */
data class ThemeData(val name: String, val color: Int, val value: Int) {
    val isDark: Boolean
        get() = value == SWTheme.Dark.value
}
