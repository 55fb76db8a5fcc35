package com.dorsafen.goalswizard.ui.main.goals

import android.content.Context
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.GoalSettings

/**
 * The entry of a success-topic list (core value, good or negative habit, skill, passion) that the
 * edit value screen creates or changes; the lists open that screen through create and edit.
 */
class GoalSettingsViewModel : ViewModel() {
    private var goalSettings: GoalSettings? = null
    /** The name typed on the edit screen; the entry takes it only on save. */
    private var name: String? = null

    /** The visibility of the edit screen's button: shown once the entry has a name. */
    val doneIsVisible = MutableLiveData<Int?>()

    /** Opens the edit screen for a new entry of [type] ("corevalue", "support", "prevent", "mySkills", "myPassion"). */
    fun create(type: String, navController: NavController?, actionId: Int, context: Context) {
        goalSettings = GoalSettings(type = type, value = "")
        name = null
        doneIsVisible.value = View.GONE
        navController?.navigate(actionId, bundleOf("title" to context.getString(R.string.new_value)))
    }

    fun edit(goalSettings: GoalSettings, navController: NavController?, actionId: Int, context: Context) {
        this.goalSettings = goalSettings
        name = null
        doneIsVisible.value = if (goalSettings.value.isNullOrEmpty()) View.GONE else View.VISIBLE
        navController?.navigate(actionId, bundleOf("title" to context.getString(R.string.edit_value)))
    }

    fun getGoalSettingsName(): String = goalSettings?.value ?: ""

    fun setName(name: String) {
        this.name = name
    }

    /** Stores the entry with the typed name; a blank name stores nothing. */
    fun save() {
        val goalSettings = goalSettings ?: return
        val name = name ?: goalSettings.value
        if (name.isNullOrBlank()) return
        goalSettings.value = name
        goalSettings.save()
    }
}
