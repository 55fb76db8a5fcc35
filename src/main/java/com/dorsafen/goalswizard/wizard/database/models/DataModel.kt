package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Ignore
import com.dorsafen.goalswizard.wizard.DAL
import kotlinx.coroutines.Deferred

/**
 * Base of every stored model. Each model is a Room entity whose table is named after the class
 * (first letter lower-cased) and declares its own primary key:
 * `@PrimaryKey(autoGenerate = true) override var objectId: Long = 0`. An objectId of 0 means the
 * object is not stored yet. save() and delete() go through the controller DAL keeps for the model.
 */
abstract class DataModel {

    abstract var objectId: Long

    /** Set when the object is first stored. */
    var createdAt: Long = System.currentTimeMillis()

    /** Set on every update of a stored object; null until the first one. */
    var updatedAt: Long? = null

    /** Names (and new values) of the properties changed since the object was read. */
    @Ignore
    val modifiedProperties = ModifiedProperties()

    /** Inserts the object when objectId is 0, updates it otherwise; gives back the objectId. */
    open fun save(): Deferred<Long> = DAL.getInstance().get(this).save(this)

    open fun delete(): Deferred<kotlin.Unit> = DAL.getInstance().get(this).delete(this)

    class ModifiedProperties : HashMap<String, Any?>() {
        fun has(name: String) = containsKey(name)
    }
}
