package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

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

    /** The question as shown: its text is kept in key (the question screen edits key). */
    val question: String
        get() = key

    companion object : ModelCompanion<QuestionAnswer>(QuestionAnswer::class)
}
