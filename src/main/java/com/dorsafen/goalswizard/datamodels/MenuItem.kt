package com.dorsafen.goalswizard.datamodels

/**
 * One row of a display-options list. A section has a selectionType and its options in items; an
 * option points back to its section through parentMenuItem; a row with neither is a button.
 * identifier names the row in the saved selection (a resource name, or an object id for rows built
 * from data such as tags).
 */
class MenuItem(
    val id: Long,
    val identifier: String = id.toString(),
    var title: String = "",
    var isSelected: Boolean = false,
    val isNewItem: Boolean = false,
    val leftDrawable: Int? = null,
    val selectionType: MenuItemSelectionType? = null,
    val parentMenuItem: MenuItem? = null
) {
    val items: MutableList<MenuItem> = mutableListOf()
}
