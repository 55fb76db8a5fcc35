package com.dorsafen.goalswizard.wizard.database.models

import android.content.Context
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.R

/**
 * Ties one object (modelType, modelObjectId) to one person by email, with the relation in type:
 * Owner, Share, Collaborate, Assigner, AssignerShare, AssignerCollaborate.
 */
@Entity(tableName = "shareObject")
data class ShareObject(
    var modelObjectId: Long = 0,
    var modelType: String = "",
    var email: String? = null,
    var type: String? = null,
    @PrimaryKey(autoGenerate = true) override var objectId: Long = 0
) : DataModel() {

    /** modelObjectId, under the name some callers read it by. */
    val modelId: Long
        get() = modelObjectId

    val lowercaseEmail: String?
        get() = email?.lowercase()

    companion object : ModelCompanion<ShareObject>(ShareObject::class) {

        /** The model type ("goal", "task", "note", "journal", "list") as the user reads it. */
        fun localizedModelType(modelType: String, context: Context): String = when (modelType) {
            "goal" -> context.getString(R.string.goal)
            "task" -> context.getString(R.string.activity)
            "note" -> context.getString(R.string.note)
            "journal" -> context.getString(R.string.journal)
            "list" -> context.getString(R.string.list)
            else -> modelType
        }
    }
}
