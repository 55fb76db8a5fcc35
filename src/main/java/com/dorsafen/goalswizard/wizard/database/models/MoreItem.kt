package com.dorsafen.goalswizard.wizard.database.models

/**
 * A row of the More page: left icon and name, and on the right an icon with a label; color is the
 * name's colour resource. An expandable row keeps whether it is open.
 */
data class MoreItem(
    val icon: Int,
    val name: String,
    val iconleft: Int,
    val iconName: String,
    val color: Int
) {
    var expanded: Boolean = false
}
