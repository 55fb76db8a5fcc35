/*
 * Loads one tag and edits it in place; save and delete both act on that same loaded object.
 */
package com.dorsafen.goalswizard.ui.main.tags

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.wizard.database.models.Tag
import kotlinx.coroutines.runBlocking

/** The tag the edit-tag screen renames, recolours or deletes (tag_object_id). */
class EditTagViewModel : ViewModel() {

    private var tag: Tag? = null
    val objectName = MutableLiveData<String>()

    /**
     * Blocks the calling thread until the tag loads. If no tag is found, the name is empty and
     * later edits, save and delete do nothing.
     */
    fun initialize(objectId: Long) = runBlocking {
        tag = Tag.findById(objectId).await()
        objectName.value = tag?.name ?: ""
    }

    fun setObjectName(name: String) {
        tag?.name = name
    }

    fun setObjectColor(color: String) {
        tag?.color = color
    }

    suspend fun save() {
        tag?.save()?.await()
    }

    suspend fun delete() {
        tag?.delete()?.await()
    }
}
