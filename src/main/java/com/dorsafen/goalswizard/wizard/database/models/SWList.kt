package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.wizard.IShareObject

/** A list of the journal; its items are SWListItems with its objectId as listId. */
@Entity(tableName = "swList")
class SWList(
    var name: String = "",
    var color: String = ""
) : DataModel(), IShareObject {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    @Ignore
    var listItem: MutableList<SWListItem> = mutableListOf()
    @Ignore
    var hasFocus: Boolean = false
    @Ignore
    var visible: Boolean = true
    @Ignore
    var positionInList: Int = 0
    @Ignore
    override var shareObjects: List<ShareObject> = emptyList()

    override fun modelID() = objectId

    override fun modelType() = "list"

    override fun shareName() = name

    companion object : ModelCompanion<SWList>(SWList::class)
}
