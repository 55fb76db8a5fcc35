package com.dorsafen.goalswizard.ui.main.journal.diary

import android.app.Activity
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The diary entry being added or edited (AddDiaryFragment). Pictures are "journal" Files of the
 * entry; a picture added before the entry is stored waits in pictures until saveDiary.
 */
class DiaryViewModel : ViewModel() {

    private var diary = Diary()
    private var isEditMode = false

    val diarySubject = MutableLiveData<String?>()
    val diaryBody = MutableLiveData<String?>()
    /** "MM/dd/yyyy" */
    val diaryDate = MutableLiveData<String?>()
    /** "h:mm a" */
    val diaryTime = MutableLiveData<String?>()
    /** The pictures: Bitmaps not stored yet and stored Files (a mutable copy: AddDiaryFragment takes it as a MutableList). */
    val diaryImage = MutableLiveData<List<Any>?>()
    /** The entry's tag names, comma-separated. */
    val diaryTags = MutableLiveData<String?>()

    /** True once saveDiary has stored the entry. */
    var isSaving = false

    private val pictures = mutableListOf<Any>()

    /**
     * diaryObjectId 0 starts a new entry, tied to the goal (objType "goal") or activity objId
     * when objId is above 0.
     */
    fun initialize(diaryObjectId: Long, objId: Long, objName: String, objType: String) {
        if (diaryObjectId > 0L) {
            viewModelScope.launch {
                Diary.findById(diaryObjectId).await()?.let { setDiary(it) }
            }
        } else if (objId > 0L) {
            if (objType == "goal") diary.goalId = objId else diary.taskId = objId
        }
    }

    fun setEditMode(isEditMode: Boolean) {
        this.isEditMode = isEditMode
    }

    fun getDiaryTitle(): String =
        ApplicationUtil.appContext?.getString(if (isEditMode) R.string.edit_entry else R.string.new_entry) ?: ""

    /** The entry the tags screen works on. */
    fun chooseDiary(): Diary = diary

    /** Shows diary (a stored entry, or one a voice record has just created). */
    fun setDiary(diary: Diary) {
        val unsaved = pictures.filterIsInstance<Bitmap>()
        this.diary = diary
        diarySubject.value = diary.messageSubject
        diaryBody.value = diary.messageBody
        diaryDate.value = diary.messageDate
        diaryTime.value = diary.messageTime
        viewModelScope.launch {
            val files = File.find(buildQuery("file", "modelType = ? AND modelId = ? AND fileType IS NOT ?", arrayOf("journal", diary.objectId, "audio"))).await()
            pictures.clear()
            pictures.addAll(files)
            pictures.addAll(unsaved)
            diaryImage.value = pictures.toMutableList()
            showTags(diary.tagIds)
        }
    }

    fun setDiaryTags(tagIds: LongArray) {
        diary.tagIds = tagIds.toList()
        viewModelScope.launch { showTags(diary.tagIds) }
    }

    private suspend fun showTags(tagIds: List<Long>) {
        diaryTags.value = Tag.get().await().filter { tagIds.contains(it.objectId) }.joinToString(",") { it.name ?: "" }
    }

    fun savePicture(bitmap: Bitmap) {
        if (diary.objectId > 0L) {
            val file = File(modelId = diary.objectId, modelType = "journal")
            file.bitmap = bitmap
            pictures.add(file)
            viewModelScope.launch { file.save().await() }
        } else {
            pictures.add(bitmap)
        }
        diaryImage.value = pictures.toMutableList()
    }

    /** Removes the picture item (a Bitmap or File of diaryImage), or the picture at an Int position. */
    fun deletePicture(item: Any) {
        val picture = if (item is Int) pictures.getOrNull(item) ?: return else item
        pictures.remove(picture)
        if (picture is File) viewModelScope.launch { picture.delete().await() }
        diaryImage.value = pictures.toMutableList()
    }

    /** How many pictures fit across the screen (each 100dp wide). */
    fun getPicturesRVItemCount(activity: Activity): Int {
        val metrics = activity.resources.displayMetrics
        return maxOf(1, (metrics.widthPixels / (100 * metrics.density)).toInt())
    }

    /** Stores the entry with the subject and body entered, at date, and the pictures waiting for it. */
    suspend fun saveDiary(date: Date) {
        diary.messageSubject = diarySubject.value
        diary.messageBody = diaryBody.value
        diary.messageDate = date.toStringFormat("MM/dd/yyyy")
        diary.messageTime = date.toStringFormat("h:mm a")
        val id = diary.save().await()
        pictures.filterIsInstance<Bitmap>().forEach {
            val file = File(modelId = id, modelType = "journal")
            file.bitmap = it
            file.save().await()
        }
        isSaving = true
    }

    /** Deletes the entry, with its files. */
    fun deleteDiary() {
        val entry = diary
        if (entry.objectId == 0L) return
        // Called from onDestroy, when viewModelScope is about to be cancelled.
        GlobalScope.launch {
            File.find(buildQuery("file", "modelType = ? AND modelId = ?", arrayOf("journal", entry.objectId))).await().forEach { it.delete().await() }
            entry.delete().await()
        }
    }
}
