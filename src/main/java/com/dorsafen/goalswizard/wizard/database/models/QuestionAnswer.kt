package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import kotlinx.coroutines.Deferred

/**
 * A question of a check-in or reflection with the user's answers; type tells the set
 * ("midday", "reflections", "morning_thoughts", the "_manual" ones the user added, ...).
 */
@Entity(tableName = "questionAnswer")
class QuestionAnswer(
    var type: String? = null,
    var key: String = ""
) : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    /** The local account the answer belongs to (morning thoughts read only the current account's). */
    var accountId: Long = 0

    var value: String? = null
        set(newValue) {
            field = newValue
            modifiedProperties["value"] = newValue
        }
    var value2: String? = null
        set(newValue) {
            field = newValue
            modifiedProperties["value2"] = newValue
        }
    var value3: String? = null
        set(newValue) {
            field = newValue
            modifiedProperties["value3"] = newValue
        }
    var date: String? = null
    var hideQuestion: Boolean = false

    /** The text of a default question, whose key is its number (the screens pick a question's layout by key). */
    var text: String? = null

    /** The question as shown: a default question's text, or the key that holds a question the user wrote (the question screen edits key). */
    val question: String
        get() = text ?: key

    /** Stamps a new answer with the current account before storing it. */
    override fun save(): Deferred<Long> {
        if (accountId == 0L) accountId = Account.currentAccount()?.objectId ?: 0L
        return super.save()
    }

    companion object : ModelCompanion<QuestionAnswer>(QuestionAnswer::class)
}
