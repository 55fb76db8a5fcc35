/*
 * Loads one list item by id and publishes it to swListItems, keeping the copy that setListsName
 * replaces and save stores. save does nothing until an item has been loaded or set.
 */
package com.dorsafen.goalswizard.ui.main.journal.lists.edititem

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.wizard.database.models.SWListItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** The list item EditListsItemFragment edits. */
class ListsItemViewModel : ViewModel() {

    private var swListItem: SWListItem? = null

    /** The item once loaded. */
    val swListItems = MutableLiveData<SWListItem>()

    fun initialize(objectId: Long) {
        viewModelScope.launch {
            SWListItem.findById(objectId).await()?.let {
                swListItem = it
                swListItems.value = it
            }
        }
    }

    /** The item with the name, note and colour entered. */
    fun setListsName(swListItem: SWListItem) {
        this.swListItem = swListItem
    }

    fun save() {
        val item = swListItem ?: return
        // GlobalScope lets the write finish after the view model is cleared, as when the screen
        // closes right after saving.
        GlobalScope.launch { item.save().await() }
    }
}
