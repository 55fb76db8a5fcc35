package com.dorsafen.goalswizard.wizard

import androidx.lifecycle.LiveData
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.BaseDao
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * "SELECT * FROM table WHERE where", the values bound to the where's `?` in order.
 */
fun buildQuery(table: String, where: String, args: Array<out Any?>): SimpleSQLiteQuery =
    SimpleSQLiteQuery("SELECT * FROM $table WHERE $where", args)

fun buildQuery(table: String, where: String, vararg args: String): SimpleSQLiteQuery =
    SimpleSQLiteQuery("SELECT * FROM $table WHERE $where", args)

/**
 * Reads and writes one model type through its dao. Reads and writes run on the IO dispatcher and
 * give back a Deferred; the live reads are Room's LiveData.
 */
open class ObjectController<T : DataModel>(protected val dao: BaseDao<T>) {

    enum class OperationType {
        Insert,
        Update,
        Delete
    }

    fun get(): Deferred<List<T>> = GlobalScope.async(Dispatchers.IO) { dao.get() }

    fun getLive(): LiveData<List<T>> = dao.getLive()

    fun findById(id: Long): Deferred<T?> = GlobalScope.async(Dispatchers.IO) { dao.findById(id) }

    fun find(query: SupportSQLiteQuery): Deferred<List<T>> = GlobalScope.async(Dispatchers.IO) { dao.find(query) }

    fun findLive(query: SupportSQLiteQuery): LiveData<List<T>> = dao.findLive(query)

    fun save(obj: T): Deferred<Long> = GlobalScope.async(Dispatchers.IO) {
        if (obj.objectId == 0L) insert(obj) else update(obj)
        obj.objectId
    }

    fun delete(obj: T): Deferred<kotlin.Unit> = GlobalScope.async(Dispatchers.IO) { remove(obj) }

    /**
     * Runs the operations in the given order.
     */
    fun manyOperations(operations: List<Pair<OperationType, T>>): Deferred<kotlin.Unit> = GlobalScope.async(Dispatchers.IO) {
        operations.forEach { (type, obj) ->
            when (type) {
                OperationType.Insert -> insert(obj)
                OperationType.Update -> update(obj)
                OperationType.Delete -> remove(obj)
            }
        }
    }

    protected open fun insert(obj: T) {
        obj.createdAt = System.currentTimeMillis()
        obj.objectId = dao.insert(obj)
    }

    protected open fun update(obj: T) {
        obj.updatedAt = System.currentTimeMillis()
        dao.update(obj)
    }

    protected open fun remove(obj: T) {
        dao.delete(obj)
    }
}
