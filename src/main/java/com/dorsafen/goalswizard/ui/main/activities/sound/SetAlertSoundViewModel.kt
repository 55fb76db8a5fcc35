package com.dorsafen.goalswizard.ui.main.activities.sound

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.Task
import java.util.Locale

/**
 * The alert sound choices for the task being edited: the app's raw sounds, as (label, raw
 * resource id as text, selected). The choice is held here for as long as the activity lives; the
 * task has no field to store it in.
 */
class SetAlertSoundViewModel(app: Application) : AndroidViewModel(app) {
    var task: Task? = null

    val dataSetLiveData = MutableLiveData<List<Triple<String, String, Boolean>>>()

    private var selectedPosition = 0

    private val sounds: List<Pair<String, Int>> = R.raw::class.java.fields.map { field ->
        val label = field.name.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.getDefault()) }
        Pair(label, field.getInt(null))
    }

    fun updateData() {
        dataSetLiveData.value = sounds.mapIndexed { index, (label, id) ->
            Triple(label, id.toString(), index == selectedPosition)
        }
    }

    fun selectSound(position: Int) {
        if (position !in sounds.indices) return
        selectedPosition = position
        updateData()
    }
}
