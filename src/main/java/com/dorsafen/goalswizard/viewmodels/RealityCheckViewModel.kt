/*
 * Loads the reality check answers live, pairs each with the adapter layout it needs and publishes
 * the list through dataSource. One list is shared: each query update clears and refills it, and
 * save walks that same list, so it writes the latest loaded answers that have modified properties.
 */
package com.dorsafen.goalswizard.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import com.dorsafen.goalswizard.adapters.QuestionAnswersAdapter
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

class RealityCheckViewModel(app: Application) : AndroidViewModel(app) {
    val dataSource = MediatorLiveData<MutableList<Pair<QuestionAnswersAdapter.ViewType, QuestionAnswer>>>()
    /**
     * Every update posts this same instance, not a new list.
     */
    private val data = mutableListOf<Pair<QuestionAnswersAdapter.ViewType, QuestionAnswer>>()

    init {
        val query = buildQuery(
            "questionAnswer",
            "type = ?",
            arrayOf("reality_check")
        )
        val questionAnswerLiveData = QuestionAnswer.findLive(query)

        dataSource.addSource(questionAnswerLiveData) {
            // A null update keeps the previous contents.
            if (it != null) {
                data.clear()
                for (answer in it) {
                    // The answer with key "70" uses the second answer layout
                    val viewType = when (answer.key) {
                        "70" -> QuestionAnswersAdapter.ViewType.Answer2
                        else -> QuestionAnswersAdapter.ViewType.Answer1
                    }
                    data.add(
                        Pair(viewType, answer)
                    )
                }
                dataSource.postValue(data)
            }
        }
    }

    /**
     * Before the first query result the list is empty and nothing is saved.
     */
    fun save() {
        for (pair in data) {
            if (pair.second.modifiedProperties.isNotEmpty()) {
                pair.second.save()
            }
        }
    }
}
