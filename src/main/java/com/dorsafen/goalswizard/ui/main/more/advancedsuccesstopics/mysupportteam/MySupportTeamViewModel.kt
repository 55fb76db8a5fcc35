/*
 * Loads the stored answers of type "supportteam" when created and puts each one in a slot by its
 * key, then copies the values into the four email fields. done writes the fields back and saves
 * only the answers whose value changed, creating any that are missing. invite and shareGoals
 * address one email to every non-blank field, joined with commas. The load runs in a coroutine, so
 * the fields are null until it completes.
 */
package com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics.mysupportteam

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.sendEmail
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import kotlinx.coroutines.launch

/**
 * The four support team emails, kept as answers of type "supportteam" (keys "1" to "4"). Invite and share write an
 * email to them with the device's email app.
 */
class MySupportTeamViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Slot i holds the answer with key i + 1, or null when none is stored yet.
     */
    private val answers = arrayOfNulls<QuestionAnswer>(4)
    var email1: String? = null
    var email2: String? = null
    var email3: String? = null
    var email4: String? = null

    init {
        viewModelScope.launch {
            val stored = QuestionAnswer.find(buildQuery("questionAnswer", "type = ?", arrayOf(TYPE))).await()
            // For example, a stored answer with key "3" goes into answers[2]. A key with no answer
            // leaves its slot null, and among duplicates the first match wins.
            for (i in 0 until 4) answers[i] = stored.firstOrNull { it.key == "${i + 1}" }
            email1 = answers[0]?.value
            email2 = answers[1]?.value
            email3 = answers[2]?.value
            email4 = answers[3]?.value
        }
    }

    /**
     * For example, "a@x", null, " " and "b@x" give ["a@x", "b@x"].
     */
    private fun emails(): List<String> = listOfNotNull(email1, email2, email3, email4).filter { it.isNotBlank() }

    /** Keeps the four fields; only a changed one is stored. */
    fun done(one: String, two: String, three: String, four: String) {
        email1 = one
        email2 = two
        email3 = three
        email4 = four
        listOf(one, two, three, four).forEachIndexed { i, email ->
            val answer = answers[i] ?: QuestionAnswer(TYPE, "${i + 1}").also { answers[i] = it }
            // A null stored value counts as empty, so an empty field with no stored answer creates
            // an answer but never saves it.
            if ((answer.value ?: "") != email) {
                answer.value = email
                answer.save()
            }
        }
    }

    fun invite(context: Context) {
        val emails = emails()
        // With no addresses, no email is started.
        if (emails.isEmpty()) return
        sendEmail(
            context, emails.joinToString(","), context.getString(R.string.my_support_team),
            context.getString(R.string.support_team_invite_message, ApplicationUtil.string.appName())
        )
    }

    fun shareGoals(context: Context) {
        val emails = emails()
        if (emails.isEmpty()) return
        viewModelScope.launch {
            // Each goal name becomes its own "- name" line.
            val goals = Goal.get().await().map { it.name }.joinToString("\n") { "- $it" }
            sendEmail(
                context, emails.joinToString(","), context.getString(R.string.my_support_team),
                context.getString(R.string.support_team_goals_message, goals)
            )
        }
    }

    companion object {
        const val TYPE = "supportteam"
    }
}
