package com.dorsafen.goalswizard.datamodels

import com.dorsafen.goalswizard.wizard.database.models.NoteType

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

    companion object {
        /**
         * Category options for note types (id: the note type's objectId): the default types, then
         * To-Do's (id Long.MAX_VALUE, the to-do section's id), then the others.
         */
        fun parse(noteTypes: List<NoteType>): List<MenuItem> {
            fun item(noteType: NoteType) = MenuItem(noteType.objectId, title = noteType.nameForMorningThoughts ?: noteType.name ?: "")
            return noteTypes.filter { it.isDefault }.map(::item) +
                    MenuItem(Long.MAX_VALUE, title = "To-Do's") +
                    noteTypes.filter { !it.isDefault }.map(::item)
        }
    }
}
