/*
 * Gives live query results of question answers for five types and saves the edited answers of one
 * type. Each list is queried only on first access, and save picks the list by the same type
 * strings used in the queries.
 */
package com.dorsafen.goalswizard.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

class QuestionAnswerListViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Built on first read; later reads return the same LiveData, so every observer shares one
     * query.
     */
    val coreValues by lazy {
        val query = buildQuery("questionAnswer", "type = ?", arrayOf("corevalue"))
        QuestionAnswer.findLive(query)
    }
    val habits by lazy {
        val query = buildQuery("questionAnswer", "type = ?", arrayOf("habit"))
        QuestionAnswer.findLive(query)
    }
    val skills by lazy {
        val query = buildQuery("questionAnswer", "type = ?", arrayOf("skill"))
        QuestionAnswer.findLive(query)
    }
    val passions by lazy {
        val query = buildQuery("questionAnswer", "type = ?", arrayOf("passion"))
        QuestionAnswer.findLive(query)
    }
    val dreams by lazy {
        val query = buildQuery("questionAnswer", "type = ?", arrayOf("dream"))
        QuestionAnswer.findLive(query)
    }

    // Saves only the answers of the given type that have modified properties
    fun save(type: String) {
        // A type not listed here saves nothing; a list whose query has not yet delivered a value
        // is null here and is skipped, even if this call is what first created it.
        when (type) {
            "corevalue" -> coreValues.value?.forEach {
                if (it.modifiedProperties.isNotEmpty()) {
                    it.save()
                }
            }
            "passion" -> passions.value?.forEach {
                if (it.modifiedProperties.isNotEmpty()) {
                    it.save()
                }
            }
            "dream" -> dreams.value?.forEach {
                if (it.modifiedProperties.isNotEmpty()) {
                    it.save()
                }
            }
            "habit" -> habits.value?.forEach {
                if (it.modifiedProperties.isNotEmpty()) {
                    it.save()
                }
            }
            "skill" -> skills.value?.forEach {
                if (it.modifiedProperties.isNotEmpty()) {
                    it.save()
                }
            }
        }
    }
}
