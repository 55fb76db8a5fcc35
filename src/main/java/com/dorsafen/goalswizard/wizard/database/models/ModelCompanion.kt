package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.ObjectController
import kotlinx.coroutines.Deferred
import kotlin.reflect.KClass

/**
 * The reads a model's companion offers (`Goal.live`, `Goal.get()`, `Goal.findById(id)`, ...), each
 * through the controller DAL keeps for the model.
 */
open class ModelCompanion<T : DataModel>(private val kClass: KClass<T>) {

    private val controller: ObjectController<T>
        get() = DAL.getInstance().get(kClass)

    @get:JvmName("live")
    val live: LiveData<List<T>>
        get() = controller.getLive()

    fun getLive(): LiveData<List<T>> = controller.getLive()

    fun get(): Deferred<List<T>> = controller.get()

    fun findById(id: Long): Deferred<T?> = controller.findById(id)

    fun find(query: SupportSQLiteQuery): Deferred<List<T>> = controller.find(query)

    fun findLive(query: SupportSQLiteQuery): LiveData<List<T>> = controller.findLive(query)

    fun manyOperations(operations: List<Pair<ObjectController.OperationType, T>>): Deferred<kotlin.Unit> =
        controller.manyOperations(operations)
}
