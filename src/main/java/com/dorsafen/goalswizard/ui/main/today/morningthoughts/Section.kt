/*
 * One header of the morning thoughts list and its row items.
 */
package com.dorsafen.goalswizard.ui.main.today.morningthoughts

data class Section(
    val id: Long,
    val title: CharSequence?,
    val items: MutableList<Any> = mutableListOf()
)
