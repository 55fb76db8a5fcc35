package com.dorsafen.goalswizard.ui.main.more.appsettings

/** Told the position of the language row the user taps in the language dialog. */
interface LanguageItemClickListener {
    fun onItemClick(position: Int)
}
