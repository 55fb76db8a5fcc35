/*
 * Each pair is inverse: Room calls the from function on write and the to function on read, and a
 * null value passes through as null both ways.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

/**
 * Column forms of the types Room does not store by itself: a Date as epoch milliseconds, a list as
 * a JSON array.
 */
class Converters {

    /**
     * One Gson serves all three list pairs.
     */
    private val gson = Gson()

    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(time: Long?): Date? = time?.let { Date(it) }

    @TypeConverter
    fun fromStringList(list: List<String>?): String? = list?.let { gson.toJson(it) }

    @TypeConverter
    fun toStringList(json: String?): List<String>? =
        json?.let { gson.fromJson(it, object : TypeToken<List<String>>() {}.type) }

    @TypeConverter
    fun fromLongList(list: List<Long>?): String? = list?.let { gson.toJson(it) }

    /**
     * The TypeToken keeps the element type past erasure, so "[1,2]" read here gives the longs 1
     * and 2, not doubles.
     */
    @TypeConverter
    fun toLongList(json: String?): List<Long>? =
        json?.let { gson.fromJson(it, object : TypeToken<List<Long>>() {}.type) }

    @TypeConverter
    fun fromIntList(list: List<Int>?): String? = list?.let { gson.toJson(it) }

    @TypeConverter
    fun toIntList(json: String?): List<Int>? =
        json?.let { gson.fromJson(it, object : TypeToken<List<Int>>() {}.type) }
}
