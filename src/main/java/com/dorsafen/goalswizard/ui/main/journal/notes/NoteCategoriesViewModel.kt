package com.dorsafen.goalswizard.ui.main.journal.notes

import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The note categories (NoteTypes) the category screen lists, and the note it picks one for. */
class NoteCategoriesViewModel : ViewModel() {

    val noteCategories = MutableLiveData<List<NoteType>?>()

    /** The note whose category is being chosen. */
    val noteLiveData = MutableLiveData<Note>()

    /** The category initializeById picked, for deleteCategory. */
    private var selectedCategory: NoteType? = null

    fun initialize() {
        viewModelScope.launch { noteCategories.value = NoteType.get().await() }
    }

    fun initializeById(objectId: Long) {
        selectedCategory = noteCategories.value?.firstOrNull { it.objectId == objectId }
    }

    /** Opens the editor of category item through action actionId. */
    fun edit(item: NoteType, navController: NavController?, actionId: Int) {
        navController?.navigate(actionId, bundleOf("noteTypeObjectId" to item.objectId))
    }

    /** Stores a new category named name and gives it, with its objectId set. */
    fun createNoteType(name: String): NoteType {
        val noteType = NoteType()
        noteType.name = name
        runBlocking { noteType.save().await() }
        initialize()
        return noteType
    }

    /** Deletes the category initializeById picked; a default one stays, with a message on fragment. */
    suspend fun deleteCategory(fragment: Fragment) {
        val category = selectedCategory ?: return
        if (category.isDefault) {
            Toast.makeText(fragment.requireContext(), R.string.default_category_cannot_be_deleted, Toast.LENGTH_SHORT).show()
            return
        }
        category.delete().await()
        selectedCategory = null
        noteCategories.value = NoteType.get().await()
    }
}
