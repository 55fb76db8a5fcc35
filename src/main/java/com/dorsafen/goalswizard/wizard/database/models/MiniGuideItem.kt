package com.dorsafen.goalswizard.wizard.database.models

/** A mini guide: its title and the address of the page that shows it. */
data class MiniGuideItem(
    val title: String,
    val url: String
)
