/*
 * A Room database on the device with one table of CoachMark rows, reached through the lazily built
 * coachMarkRepository. The repository loads every row into CoachMarkController and writes single
 * rows, each on the IO dispatcher.
 */
package com.dorsafen.goalswizard.ui.main.coachmarks

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.wizard.database.coachmark.CoachMark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The device's own records (not synced): how far each page's coach marks got. */
@Database(entities = [CoachMark::class], version = 1, exportSchema = false)
abstract class AppDataBase : RoomDatabase() {

    abstract fun coachMarkDao(): CoachMarkDao

    companion object {
        /**
         * Built on first access and shared after that. ApplicationUtil's context must be set
         * first; otherwise the access throws IllegalStateException, and the next access tries
         * again.
         */
        val coachMarkRepository: CoachMarkRepository by lazy {
            val context: Context = ApplicationUtil.appContext?.applicationContext
                ?: throw IllegalStateException("ApplicationUtil.initContext was not called")
            CoachMarkRepository(Room.databaseBuilder(context, AppDataBase::class.java, "app.db").build().coachMarkDao())
        }
    }
}

@Dao
interface CoachMarkDao {
    /**
     * Runs on the calling thread; the repository moves calls to Dispatchers.IO, as Room refuses
     * main-thread queries by default.
     */
    @Query("SELECT * FROM coachMark")
    fun getAll(): List<CoachMark>

    /**
     * A row with the same primary key as a stored one overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(coachMark: CoachMark)
}

class CoachMarkRepository(private val coachMarkDao: CoachMarkDao) {

    /** Hands the stored records to CoachMarkController. */
    suspend fun addInitCoachMark() {
        // Only the read runs on IO; the controller call afterwards runs back on the caller's
        // context.
        val saved = withContext(Dispatchers.IO) { coachMarkDao.getAll() }
        CoachMarkController.dbList(saved.toMutableList())
    }

    /** Stores a page's record, replacing the one before. */
    suspend fun add(coachMark: CoachMark) {
        withContext(Dispatchers.IO) { coachMarkDao.insert(coachMark) }
    }
}
