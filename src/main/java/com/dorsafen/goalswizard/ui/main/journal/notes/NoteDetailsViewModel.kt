package com.dorsafen.goalswizard.ui.main.journal.notes

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Date
import kotlinx.coroutines.launch

/** The note NoteItemFragment shows, with its category, tags, picture and voice records. */
class NoteDetailsViewModel : ViewModel() {

    var selectedNote: Note? = null

    /** The note's category, for its icon. */
    val icon = MutableLiveData<NoteType?>()
    /** The category's name. */
    val category = MutableLiveData<String?>()
    /** The note's text. */
    val note = MutableLiveData<String?>()
    /** The note, for its shared / read-only state. */
    val noteStatus = MutableLiveData<Note?>()
    /** "MM/dd/yyyy": the note's day, else the day it was made. */
    val date = MutableLiveData<String?>()
    /** The note's tag names, comma-separated. */
    val tag = MutableLiveData<String?>()
    val noteImageFile = MutableLiveData<File?>()
    val noteAudioFile = MutableLiveData<List<File>?>()

    fun initialize(noteId: Long) {
        viewModelScope.launch {
            val selected = Note.findById(noteId).await() ?: return@launch
            selectedNote = selected
            val noteType = NoteType.findById(selected.noteTypeId).await()
            selected.noteType = noteType
            icon.value = noteType
            category.value = noteType?.name
            note.value = selected.value
            noteStatus.value = selected
            date.value = selected.date?.takeIf { it.isNotEmpty() } ?: Date(selected.createdAt).toStringFormat("MM/dd/yyyy")
            tag.value = Tag.get().await().filter { selected.tagIds.contains(it.objectId) }.joinToString(",") { it.name ?: "" }
            noteImageFile.value = File.find(buildQuery("file", "modelType = ? AND modelId = ? AND fileType IS NOT ?", arrayOf("note", noteId, "audio"))).await().firstOrNull()
        }
    }

    /** Reloads the voice records of note noteId. */
    fun updateAudioList(noteId: Long) {
        viewModelScope.launch {
            noteAudioFile.value = File.find(buildQuery("file", "modelType = ? AND modelId = ? AND fileType = ?", arrayOf("note", noteId, "audio"))).await()
        }
    }

    /** The note to open in the editor. */
    fun goToEditNote(): Note? = selectedNote
}
