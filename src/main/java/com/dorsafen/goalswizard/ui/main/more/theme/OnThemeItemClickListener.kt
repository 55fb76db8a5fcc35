package com.dorsafen.goalswizard.ui.main.more.theme

import com.dorsafen.goalswizard.wizard.database.models.ThemeData

/** Told which theme row the user taps. */
interface OnThemeItemClickListener {
    fun themeItemClicked(theme: ThemeData)
}
