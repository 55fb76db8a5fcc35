package com.dorsafen.goalswizard.wizard.database.models

/** A section of the More page: its title, its rows and, for the App section, the advanced topics. */
data class More(
    val title: String,
    val items: List<MoreItem>,
    val advances: List<MoreItem>
)
