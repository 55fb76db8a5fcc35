package com.dorsafen.goalswizard.ui.main.journal.lists.addlist

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.SWListItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** The list AddListsFragment adds or edits: its name and colour ("#RRGGBB"). */
class ListsViewModel : ViewModel() {

    private var swList = SWList()
    private var isEditMode = false

    val listsName = MutableLiveData<String>()
    val listsColor = MutableLiveData<String>()

    /** Loads the stored list objectId. */
    fun initialize(objectId: Long) {
        if (objectId <= 0L) return
        viewModelScope.launch {
            SWList.findById(objectId).await()?.let {
                swList = it
                listsName.value = it.name
                listsColor.value = it.color
            }
        }
    }

    /** A new list with the name and colour of the list being duplicated. */
    fun initializeDuplicate(name: String, color: String) {
        swList = SWList(name, color)
        listsName.value = name
        listsColor.value = color
    }

    fun setEditMode(isEditMode: Boolean) {
        this.isEditMode = isEditMode
    }

    fun getListsTitle(): String =
        ApplicationUtil.appContext?.getString(if (isEditMode) R.string.edit_list else R.string.new_list) ?: ""

    /** The delete button shows only for a stored list. */
    fun getActionDeleteVisible(): Int = if (isEditMode) View.VISIBLE else View.GONE

    fun setListsName(name: String) {
        swList.name = name
    }

    fun setListsColor(color: String) {
        swList.color = color
    }

    /** Stores the list; throws WizardException when it has no name. */
    fun save() {
        if (swList.name.isBlank()) {
            throw WizardException(0, ApplicationUtil.appContext?.getString(R.string.list_name_required) ?: "")
        }
        val list = swList
        GlobalScope.launch { list.save().await() }
    }

    /** Deletes the list with its items. */
    fun delete() {
        val list = swList
        if (list.objectId == 0L) return
        GlobalScope.launch {
            SWListItem.find(buildQuery("swListItem", "listId = ?", arrayOf(list.objectId))).await().forEach { it.delete().await() }
            list.delete().await()
        }
    }
}
