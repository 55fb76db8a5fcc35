package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A custom order the user gave a list: the ordered object ids, comma-joined, for a screen (name)
 * and kind of object (type), and for one parent object (modelId) where it applies.
 */
@Entity(tableName = "sortingInfo")
class SortingInfo(
    var modelId: Long = 0,
    var name: String? = null,
    var type: String? = null
) : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var ids: String = ""

    companion object : ModelCompanion<SortingInfo>(SortingInfo::class)
}
