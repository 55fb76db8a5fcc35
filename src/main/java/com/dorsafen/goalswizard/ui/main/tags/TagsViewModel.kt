/*
 * Holds the tag selection for one item (a Task, Note or Diary) and the list of all tags, and
 * merges them into name-sorted (tag, selected) pairs for the tags screen. A MediatorLiveData
 * recomputes the pairs whenever the tag list or the item changes, and again after each toggle or
 * cancel. When an item is set, its tag ids are copied aside so that cancel can put them back.
 * Toggles edit the item's tagIds directly; nothing in this class persists the item.
 */
package com.dorsafen.goalswizard.ui.main.tags

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import kotlinx.coroutines.runBlocking

class TagsViewModel : ViewModel() {

    val dataSetLiveData = MediatorLiveData<List<Pair<Tag, Boolean>>>()
    private val tagsLiveData: LiveData<List<Tag>> = Tag.getLive()
    /**
     * Snapshot of the item's tag ids, taken when the item is set; cancel restores from it, and
     * change never touches it.
     */
    private val selectedTagIds: MutableList<Long> = arrayListOf()

    val taskLiveData = MutableLiveData<Any?>()

    init {

        dataSetLiveData.addSource(tagsLiveData) { _ ->
            buildDataSet()?.let { dataSetLiveData.postValue(it) }
        }

        // A null item keeps the old snapshot, and buildDataSet then returns null, so nothing is
        // posted.
        dataSetLiveData.addSource(taskLiveData) {
            if (it != null) {

                selectedTagIds.clear()

                if (it is Task) {
                    selectedTagIds.addAll(it.tagIds)
                } else if (it is Note) {
                    selectedTagIds.addAll(it.tagIds)
                } else if (it is Diary) {
                    selectedTagIds.addAll(it.tagIds)
                }
            }

            buildDataSet()?.let { dataSetLiveData.postValue(it) }
        }
    }

    /**
     * Posts null only when a value exists, so observers are not called just to clear a list that
     * is already empty.
     */
    fun removeAllData() {
        if (dataSetLiveData.value != null){
            dataSetLiveData.postValue(null)
        }
    }

    /**
     * Returns null until both sources have a value. Example: tags "b" (id 2) and "a" (id 1) with
     * an item whose tagIds is [2] give [(a, false), (b, true)].
     */
    private fun buildDataSet() : List<Pair<Tag, Boolean>>? {
        if (tagsLiveData.value == null) {
            return null
        }

        if (taskLiveData.value == null) {
            return null
        }

        val tags = tagsLiveData.value?.sortedBy { it.name }
        val task = taskLiveData.value

        val data = mutableListOf<Pair<Tag, Boolean>>()

        tags?.forEach {
            val selectedTag = when (task) {
                is Task -> {
                    Pair(it, task.tagIds.contains(it.objectId))
                }
                is Note -> {
                    Pair(it, task.tagIds.contains(it.objectId))
                }
                is Diary -> {
                    Pair(it, task.tagIds.contains(it.objectId))
                }
                else -> {
                    // Any other item type adds nothing, so the result is an empty list rather than
                    // null.
                    null
                }
            }

            if (selectedTag != null) {
                data.add(selectedTag)
            }
        }

        return data
    }

    fun create(value: String) {
        // runBlocking makes the caller wait until save returns, so a call from the main thread
        // blocks the UI for that time.
        runBlocking {
            val tag = Tag()
            tag.name = value
            tag.save()
        }
    }

    /**
     * Does nothing until an item is set; otherwise it removes the id if present or adds it if
     * absent, then republishes. Example: tagIds [1, 2] with id 2 gives [1], and id 3 then gives
     * [1, 3].
     */
    fun change(tagId: Long) {
        val task = taskLiveData.value

        if (task == null) {
            return
        }

        when (task) {
            is Task -> {
                if (task.tagIds.contains(tagId)) {
                    task.tagIds.remove(tagId)
                } else {
                    task.tagIds.add(tagId)
                }
            }
            is Note -> {
                if (task.tagIds.contains(tagId)) {
                    task.tagIds -= tagId
                } else {
                    task.tagIds += tagId
                }
            }
            is Diary -> {
                if (task.tagIds.contains(tagId)) {
                    task.tagIds -= tagId
                } else {
                    task.tagIds += tagId
                }
            }
        }

        // postValue delivers later on the main thread, and of several posts made before delivery
        // only the last is kept.
        buildDataSet()?.let { dataSetLiveData.postValue(it) }
    }

    fun cancel() {
        val task = taskLiveData.value
        if (task == null) {
            return
        }

        when (task) {
            is Task -> {
                // The Task keeps its list instance, which is refilled in place.
                task.tagIds.clear()
                task.tagIds.addAll(selectedTagIds)
            }
            is Note -> {
                // toList gives the item its own copy, so later toggles leave the snapshot
                // unchanged.
                task.tagIds = selectedTagIds.toList()
            }
            is Diary -> {
                task.tagIds = selectedTagIds.toList()
            }
        }

        buildDataSet()?.let { dataSetLiveData.postValue(it) }
    }

    /**
     * findLast returns the last match, or null when the tags are not loaded or no tag has that id.
     */
    fun findTagById(id: Long) : Tag? {
        return tagsLiveData.value?.findLast { it.objectId == id }
    }
}
