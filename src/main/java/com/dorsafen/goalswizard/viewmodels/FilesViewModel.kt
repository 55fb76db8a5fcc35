/*
 * Attaches the live file list to the task set in taskLiveData and publishes that task through
 * dataSetLiveData. A change to either source triggers a rebuild, so a new task or new files both
 * republish; bitmapLiveData takes no part.
 */
package com.dorsafen.goalswizard.viewmodels

import android.graphics.Bitmap
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Task

class FilesViewModel : ViewModel() {
    private val filesLiveData =
        File.getLive()
    val dataSetLiveData = MediatorLiveData<Task>()

    val taskLiveData = MutableLiveData<Task>()
    val bitmapLiveData = MutableLiveData<Bitmap>()

    init {
        dataSetLiveData.addSource(filesLiveData) {
            buildDataSet()
        }
        dataSetLiveData.addSource(taskLiveData) {
            buildDataSet()
        }
    }

    // Publishes the task with its files once both sources have a value
    private fun buildDataSet() {
        val files = filesLiveData.value ?: return
        val task = taskLiveData.value ?: return

        // Sets the files on the task instance held by taskLiveData, not on a copy.
        task.taskFiles = files
        dataSetLiveData.postValue(task)
    }
}
