/*
 * Supplies the goal-settings screen with five LiveData lists, one per type value, and with toggle
 * and delete actions on single items. Each list builds a parameterized query on the goalSettings
 * table through buildQuery and observes it through GoalSettings.findLive. Writes go straight
 * through the model's save and delete.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.sqlite.db.SimpleSQLiteQuery
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.GoalSettings

class GoalSettingsListViewModel(app: Application) : AndroidViewModel(app)  {

    /**
     * Lazy, so the query is built and observed only when this property is first read. Later reads
     * return the same LiveData.
     */
    val coreValues : LiveData<List<GoalSettings>> by lazy {
        val query: SimpleSQLiteQuery = buildQuery(
            "goalSettings",
            "type = ?",
            arrayOf("corevalue"))
        GoalSettings.findLive(query)
    }

    val goodHabits : LiveData<List<GoalSettings>> by lazy {
        val query: SimpleSQLiteQuery = buildQuery(
            "goalSettings",
            "type = ?",
            arrayOf("support"))
        GoalSettings.findLive(query)
    }

    val negativeHabits : LiveData<List<GoalSettings>> by lazy {
        val query: SimpleSQLiteQuery = buildQuery(
            "goalSettings",
            "type = ?",
            arrayOf("prevent"))
        GoalSettings.findLive(query)
    }

    val skills : LiveData<List<GoalSettings>> by lazy {
        val query: SimpleSQLiteQuery = buildQuery(
            "goalSettings",
            "type = ?",
            arrayOf("mySkills"))
        GoalSettings.findLive(query)
    }

    val passions : LiveData<List<GoalSettings>> by lazy {
        val query: SimpleSQLiteQuery = buildQuery(
            "goalSettings",
            "type = ?",
            arrayOf("myPassion"))
        GoalSettings.findLive(query)
    }

    fun setGoalSettingsChecked(goalSettings: GoalSettings) {
        // Flips the flag on the given instance before saving, so a true item is saved as false.
        // Calling this twice restores the original value.
        goalSettings.isChecked = !goalSettings.isChecked
        goalSettings.save()
    }

    fun deleteGoalSettings(goalSettings: GoalSettings) {
        // Relies on the model's own delete. Observers of the matching list would see the removal
        // through findLive.
        goalSettings.delete()
    }

}
