package com.dorsafen.goalswizard.wizard.adapters

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.database.models.NetworkOperation
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import java.util.Date

/**
 * Turns the stored rows of one sync kind to and from the server's JSON. An object travels as its
 * table row: a field per column, under the column's name, with objectId as its id on both sides
 * (BLOB columns as Base64 text). The server's lists come under getObjectKeyByType(type).
 */
open class SyncAdapter(val type: Type) {

    enum class Type {
        Goal,
        GoalType,
        LifeChart,
        LifeVision,
        Units,
        TaskType,
        Task,
        SubTasks,
        TaskOccurrence,
        Diary,
        Note,
        NoteType,
        Tag,
        SortingInfo,
        GoalProgress,
        Question,
        Settings,
        Collaborator,
        ShareObject,
        File,
        GoalSettings,
        List,
        ListItem,
        EmotionsMeter,
        NewLifeChart
    }

    /** The table the kind's model is stored in. */
    val table: String
        get() = when (type) {
            Type.LifeChart -> "chart"
            Type.Units -> "unit"
            Type.Question -> "questionAnswer"
            Type.List -> "swList"
            Type.ListItem -> "swListItem"
            else -> type.name.replaceFirstChar { it.lowercaseChar() }
        }

    private val database
        get() = Wizard.instance.wizardDatabase.openHelper.writableDatabase

    /** Column name to declared type (INTEGER, REAL, TEXT, BLOB). */
    private fun columns(): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        database.query("PRAGMA table_info(`$table`)").use { cursor ->
            while (cursor.moveToNext()) {
                result[cursor.getString(cursor.getColumnIndexOrThrow("name"))] =
                    cursor.getString(cursor.getColumnIndexOrThrow("type")).uppercase()
            }
        }
        return result
    }

    /**
     * The object of a pending operation as the server takes it: its row for a create or an
     * update, only its objectId for a delete or when the row is gone.
     */
    open fun execute(entity: NetworkOperation): MutableMap<String, Any?> {
        val result = mutableMapOf<String, Any?>("objectId" to entity.modelObjectId)
        if (entity.syncAdapterMethod == 4) return result
        database.query("SELECT * FROM `$table` WHERE objectId = ?", arrayOf<Any?>(entity.modelObjectId)).use { cursor ->
            if (cursor.moveToFirst()) {
                for (index in 0 until cursor.columnCount) {
                    result[cursor.getColumnName(index)] = when (cursor.getType(index)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                        Cursor.FIELD_TYPE_BLOB -> Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP)
                        else -> cursor.getString(index)
                    }
                }
            }
        }
        return result
    }

    /**
     * Applies the server's objects of this kind (those changed since the last get) and drops the
     * local rows whose ids the server no longer has (ids: every id it holds). Objects with a
     * pending local operation keep their local state, which the next send carries.
     */
    open fun sync(objects: JsonArray?, ids: kotlin.collections.List<Long>, syncTime: Date, networkOperations: kotlin.collections.List<NetworkOperation>) {
        val pending = networkOperations.map { it.modelObjectId }.toSet()
        val columns = columns()
        val accountId = Account.currentAccount()?.objectId ?: 0L
        val database = database
        database.beginTransaction()
        try {
            objects?.forEach { element ->
                val json = element.asJsonObject
                val objectId = json["objectId"]?.takeIf { !it.isJsonNull }?.asLong ?: return@forEach
                if (objectId in pending) return@forEach
                val values = ContentValues()
                for ((column, columnType) in columns) {
                    if (!json.has(column)) continue
                    putValue(values, column, columnType, json[column])
                }
                // A row's accountId is the local account's id, which the server's rows can't know.
                if ("accountId" in columns) values.put("accountId", accountId)
                database.insert(table, SQLiteDatabase.CONFLICT_REPLACE, values)
            }
            val keep = ids.toSet()
            val local = mutableListOf<Long>()
            database.query("SELECT objectId FROM `$table`").use { cursor ->
                while (cursor.moveToNext()) local.add(cursor.getLong(0))
            }
            for (objectId in local) {
                if (objectId !in keep && objectId !in pending) {
                    database.delete(table, "objectId = ?", arrayOf<Any?>(objectId))
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun putValue(values: ContentValues, column: String, columnType: String, value: JsonElement) {
        if (value.isJsonNull) {
            values.putNull(column)
            return
        }
        val primitive = value.asJsonPrimitive
        when {
            columnType.contains("INT") ->
                values.put(column, if (primitive.isBoolean) (if (primitive.asBoolean) 1L else 0L) else primitive.asLong)
            columnType.contains("REAL") -> values.put(column, primitive.asDouble)
            columnType.contains("BLOB") -> values.put(column, Base64.decode(primitive.asString, Base64.NO_WRAP))
            else -> values.put(column, primitive.asString)
        }
    }

    companion object {

        /** The kinds in the order they are sent: owners before what hangs on them. */
        val sendOrder: kotlin.collections.List<Type> = listOf(
            Type.GoalType, Type.Units, Type.TaskType, Type.NoteType, Type.Tag, Type.Goal, Type.LifeChart,
            Type.LifeVision, Type.Task, Type.SubTasks, Type.TaskOccurrence, Type.GoalProgress, Type.Diary,
            Type.Note, Type.SortingInfo, Type.Question, Type.Settings, Type.Collaborator, Type.ShareObject,
            Type.File, Type.GoalSettings, Type.List, Type.ListItem, Type.EmotionsMeter, Type.NewLifeChart
        )

        /** The keys of the server's lists, in the order a get applies them. */
        val getOrder: kotlin.collections.List<String> = sendOrder.map { getObjectKeyByType(it) }

        /** The key of a kind's list in the server's JSON: its name with a lower-case first letter. */
        fun getObjectKeyByType(type: Type): String = type.name.replaceFirstChar { it.lowercaseChar() }

        fun create(key: String): SyncAdapter? = Type.values().firstOrNull { getObjectKeyByType(it) == key }?.let { create(it) }

        fun create(type: Type): SyncAdapter = SyncAdapter(type)
    }
}
