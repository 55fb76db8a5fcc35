package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.wizard.IShareObject

/**
 * A note of a category (noteTypeId); the text is in value. Morning-thoughts notes have isMorning
 * and their day as "MM/dd/yyyy" in date.
 */
@Entity(tableName = "note")
class Note(
    var date: String? = null,
    var isMorning: Boolean = false,
    var noteTypeId: Long = 0
) : DataModel(), IShareObject {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var value: String? = null
    var goalId: Long = 0
    var taskId: Long = 0
    var tagIds: List<Long> = emptyList()

    @Ignore
    var noteType: NoteType? = null
    @Ignore
    var imageList: MutableList<File> = mutableListOf()
    @Ignore
    var audioList: MutableList<File> = mutableListOf()
    @Ignore
    var showImage: Boolean = false
    @Ignore
    var tagsDisplayValue: String? = null
    @Ignore
    override var shareObjects: List<ShareObject> = emptyList()

    override fun modelID() = objectId

    override fun modelType() = "note"

    override fun shareName() = value ?: ""

    /** A new activity with the note's text as its name. */
    fun convertToActivity(): Task = Task().also {
        it.name = value
        it.goalId = goalId
        it.tagIds = tagIds.toMutableList()
    }

    /** Deletes the note with its pictures and recordings. */
    suspend fun deleteNoteInternal() {
        (imageList + audioList).forEach { it.delete() }
        delete()
    }

    companion object : ModelCompanion<Note>(Note::class) {
        /** The note as text to share. */
        fun textOfNote(note: Note, isHTML: Boolean): String {
            val text = note.value ?: ""
            return (if (isHTML) text.replace("\n", "<br>") else text) + if (isHTML) "<br>" else "\n"
        }
    }
}
