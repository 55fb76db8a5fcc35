package com.dorsafen.goalswizard.ui.main.journal.lists

import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.SWListItem

/** What the rows of the Lists page ask of the journal screen. */
interface JournalListsClickListener {
    fun editLists(swList: SWList)
    fun saveListItem(swListItem: SWListItem)
    fun editListItem(swListItem: SWListItem)
    fun openKeyboard()
    /** The lists in their new order: (new position, list). */
    fun changeListPosition(list: List<Pair<Int, Any>>)
    /** The items in their new order: (new position, item). */
    fun changeListItemPosition(list: List<Pair<Int, Any>>)
    /** The list whose add-item row is open, or null when none is. */
    fun selectedAddItem(swListAddItem: SWList?)
}
