package com.dorsafen.goalswizard.ui.main.journal.notes

import android.graphics.Bitmap
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The note EditNoteFragment adds or edits, shared with the category screen. Its one picture is a
 * "note" File; a picture taken before the note is stored waits in noteImageToSave until saveNote.
 */
class CreateNoteViewModel : ViewModel() {

    private var note = Note()

    var activityTitle: String = ""
        private set

    /** "MM/dd/yyyy" */
    val noteDate = MutableLiveData<String?>()
    /** "h:mm a" */
    val noteTime = MutableLiveData<String?>()
    val noteValue = MutableLiveData<String?>()
    /** The category's name. */
    val noteCategory = MutableLiveData<String?>()
    /** The category, for its icon. */
    val icon = MutableLiveData<NoteType?>()
    /** The note's tag names, comma-separated. */
    val noteTags = MutableLiveData<String>()
    /** A picture not stored yet. */
    val noteImageToSave = MutableLiveData<Bitmap?>()
    /** The stored picture. */
    val noteImageFile = MutableLiveData<File?>()
    /** Visibility of the save action: shown once the note has text. */
    val doneIsVisible = MutableLiveData<Int?>()

    /** noteId 0 starts a new note, tied to the goal (objectType "goal") or activity objId when above 0. */
    fun initialize(noteId: Long, objId: Long, objectType: String) {
        activityTitle = ApplicationUtil.appContext?.getString(if (noteId > 0L) R.string.edit_note else R.string.new_note) ?: ""
        note = Note()
        noteImageToSave.value = null
        noteImageFile.value = null
        if (noteId > 0L) {
            // Loaded before returning: EditNoteFragment puts noteValue into its text field once, as
            // its view is made.
            runBlocking { Note.findById(noteId).await() }?.let { setNote(it) }
        } else {
            if (objId > 0L) {
                if (objectType == "goal") note.goalId = objId else note.taskId = objId
            }
            noteValue.value = null
            noteDate.value = null
            noteCategory.value = null
            icon.value = null
            noteTags.value = ""
            doneIsVisible.value = View.GONE
        }
    }

    /** The note the tags and category screens work on. */
    fun chooseNote(): Note = note

    /** Shows note (a stored note, or one a voice record has just created). */
    fun setNote(note: Note) {
        if (note.noteTypeId == 0L) note.noteTypeId = this.note.noteTypeId
        if (note.value == null) note.value = noteValue.value
        this.note = note
        noteDate.value = note.date
        noteValue.value = note.value
        doneIsVisible.value = if (note.value.isNullOrEmpty()) View.GONE else View.VISIBLE
        viewModelScope.launch {
            showCategory(note.noteTypeId)
            showTags(note.tagIds)
            noteImageFile.value = File.find(buildQuery("file", "modelType = ? AND modelId = ? AND fileType IS NOT ?", arrayOf("note", note.objectId, "audio"))).await().firstOrNull()
        }
    }

    fun setNoteValue(value: String) {
        note.value = value
        noteValue.value = value
        doneIsVisible.value = if (value.isNotEmpty() && value != "\n") View.VISIBLE else View.GONE
    }

    fun setNoteCategoryId(noteTypeId: Long) {
        note.noteTypeId = noteTypeId
        viewModelScope.launch { showCategory(noteTypeId) }
    }

    fun setNoteTags(tagIds: LongArray) {
        note.tagIds = tagIds.toList()
        viewModelScope.launch { showTags(note.tagIds) }
    }

    private suspend fun showCategory(noteTypeId: Long) {
        val noteType = if (noteTypeId > 0L) NoteType.findById(noteTypeId).await() else null
        icon.value = noteType
        noteCategory.value = noteType?.name
    }

    private suspend fun showTags(tagIds: List<Long>) {
        noteTags.value = Tag.get().await().filter { tagIds.contains(it.objectId) }.joinToString(",") { it.name ?: "" }
    }

    fun savePicture(bitmap: Bitmap) {
        if (note.objectId > 0L) {
            noteImageFile.value?.let { old -> viewModelScope.launch { old.delete().await() } }
            val file = File(modelId = note.objectId, modelType = "note")
            file.bitmap = bitmap
            viewModelScope.launch {
                file.save().await()
                noteImageFile.value = file
            }
        } else {
            noteImageToSave.value = bitmap
        }
    }

    fun deletePicture() {
        noteImageFile.value?.let { file -> viewModelScope.launch { file.delete().await() } }
        noteImageFile.value = null
        noteImageToSave.value = null
    }

    /**
     * Stores the note at date, with the picture waiting for it. Throws WizardException when the note
     * has no category (the notes list shows a note only under its category).
     */
    suspend fun saveNote(date: Date) {
        if (note.noteTypeId == 0L) {
            throw WizardException(0, ApplicationUtil.appContext?.getString(R.string.please_select_note_category_before_continuing) ?: "")
        }
        note.date = date.toStringFormat("MM/dd/yyyy")
        val id = note.save().await()
        noteImageToSave.value?.let {
            val file = File(modelId = id, modelType = "note")
            file.bitmap = it
            file.save().await()
            noteImageToSave.value = null
        }
    }

    /** Deletes the note, with its files. */
    fun deleteNote() {
        val current = note
        if (current.objectId == 0L) return
        // Called from onDestroy; the view model lives on with the activity, but the work must not
        // hang on the screen.
        GlobalScope.launch {
            File.find(buildQuery("file", "modelType = ? AND modelId = ?", arrayOf("note", current.objectId))).await().forEach { it.delete().await() }
            current.delete().await()
        }
    }
}
