/*
 * Derives the screen title, hint and question text from the question answer placed in
 * questionAnswerLiveData, and writes an edited question back as its key. The derived values all
 * map from that one source, so they update whenever a new answer is set.
 */
package com.dorsafen.goalswizard.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

class QuestionDetailsViewModel(app: Application) : AndroidViewModel(app) {
    private val app = app
    val questionAnswerLiveData = MutableLiveData<QuestionAnswer>()
    val titleLiveData: LiveData<String>
    val hintLiveData: LiveData<String>
    val questionLiveData: LiveData<String>

    init {
        // A positive objectId, such as 5, picks the edit string; 0 or a negative one picks the add
        // string.
        titleLiveData = questionAnswerLiveData.map {
            if (it.objectId > 0)
                app.getString(R.string.edit_question)
            else
                app.getString(R.string.add_question)
        }
        hintLiveData = questionAnswerLiveData.map {
            if (it.objectId > 0)
                app.getString(R.string.edit_question)
            else
                app.getString(R.string.add_question)
        }
        questionLiveData = questionAnswerLiveData.map {
            it.key
        }
    }

    fun save(question: String) {
        val questionAnswer = questionAnswerLiveData.value ?: return

        // Whitespace-only input counts as blank, so nothing is saved.
        if (question.isBlank())
            return

        questionAnswer.key = question
        questionAnswer.save()
    }
}
