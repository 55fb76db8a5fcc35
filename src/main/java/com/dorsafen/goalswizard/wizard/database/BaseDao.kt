package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Shared part of every model dao. A model's dao extends it and gives the queries that name its
 * table (get, getLive, findById) and the observed entity of findLive.
 */
interface BaseDao<T> {

    @Insert
    fun insert(obj: T): Long

    @Update
    fun update(obj: T)

    @Delete
    fun delete(obj: T)

    @Delete
    fun deleteMany(objects: List<T>)

    /** Runs a query made by buildQuery. */
    @RawQuery
    fun find(query: SupportSQLiteQuery): List<T>

    fun findLive(query: SupportSQLiteQuery): LiveData<List<T>>

    fun get(): List<T>

    fun getLive(): LiveData<List<T>>

    fun findById(id: Long): T?
}
