package com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics.mylifevision

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

/** The life vision text: kept as the answer of type "lifevision", like the other success topics' answers. */
class MyLifeVisionViewModel(private val app: Application) : AndroidViewModel(app) {
    private var answer: QuestionAnswer? = null

    /** What the screen asks for. */
    fun getText(): String = app.getString(R.string.life_vision_question)

    suspend fun getAnswer(): String? {
        val stored = QuestionAnswer.find(buildQuery("questionAnswer", "type = ?", arrayOf(TYPE))).await().firstOrNull()
        answer = stored
        return stored?.value
    }

    fun save(text: String) {
        val answer = answer ?: QuestionAnswer(TYPE, TYPE).also { answer = it }
        if (answer.value ?: "" == text) return
        answer.value = text
        answer.save()
    }

    companion object {
        const val TYPE = "lifevision"
    }
}
