package com.dorsafen.goalswizard.wizard.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.dorsafen.goalswizard.wizard.database.calendarEvent.CalendarEvent
import com.dorsafen.goalswizard.wizard.database.emotionsmeter.EmotionsMeter
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Chart
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.GoalSettings
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.LifeVision
import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer
import com.dorsafen.goalswizard.wizard.database.models.NetworkOperation
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import com.dorsafen.goalswizard.wizard.database.models.Reminder
import com.dorsafen.goalswizard.wizard.database.models.SWFriend
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.SWListItem
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.database.models.TaskType
import com.dorsafen.goalswizard.wizard.database.models.Unit
import com.dorsafen.goalswizard.wizard.database.models.UnitType
import com.dorsafen.goalswizard.wizard.database.newlifechart.NewLifeChart

/**
 * The app's local database: one table per model, and the queue of network operations.
 */
@Database(
    entities = [
        Goal::class,
        GoalType::class,
        Chart::class,
        LifeVision::class,
        UnitType::class,
        Unit::class,
        TaskType::class,
        Task::class,
        SubTasks::class,
        TaskOccurrence::class,
        Diary::class,
        Note::class,
        NoteType::class,
        Tag::class,
        SortingInfo::class,
        GoalProgress::class,
        QuestionAnswer::class,
        Settings::class,
        Collaborator::class,
        SWFriend::class,
        ShareObject::class,
        File::class,
        Reminder::class,
        GoalSettings::class,
        LimitedOffer::class,
        SWList::class,
        SWListItem::class,
        EmotionsMeter::class,
        NewLifeChart::class,
        CalendarEvent::class,
        NetworkOperation::class,
        Account::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Converters applies to every entity and dao of this database; a field of a type Room can't store
 * directly, such as CalendarEvent's Date fields, needs a conversion there or the build fails.
 * Because version is 1, changing any entity's columns without raising it makes Room refuse to open
 * an existing database.
 */
@TypeConverters(Converters::class)
abstract class WizardDatabase : RoomDatabase() {

    abstract fun goalDao(): GoalDao

    abstract fun goalTypeDao(): GoalTypeDao

    /**
     * Chart rows live in the chart table, which SyncAdapter maps the LifeChart kind onto.
     */
    abstract fun chartDao(): ChartDao

    abstract fun lifeVisionDao(): LifeVisionDao

    abstract fun unitTypeDao(): UnitTypeDao

    abstract fun unitDao(): UnitDao

    abstract fun taskTypeDao(): TaskTypeDao

    abstract fun taskDao(): TaskDao

    abstract fun subTasksDao(): SubTasksDao

    abstract fun taskOccurrenceDao(): TaskOccurrenceDao

    abstract fun diaryDao(): DiaryDao

    abstract fun noteDao(): NoteDao

    abstract fun noteTypeDao(): NoteTypeDao

    abstract fun tagDao(): TagDao

    abstract fun sortingInfoDao(): SortingInfoDao

    abstract fun goalProgressDao(): GoalProgressDao

    abstract fun questionAnswerDao(): QuestionAnswerDao

    abstract fun settingsDao(): SettingsDao

    abstract fun collaboratorDao(): CollaboratorDao

    abstract fun friendDao(): FriendDao

    abstract fun shareObjectDao(): ShareObjectDao

    abstract fun fileDao(): FileDao

    abstract fun reminderDao(): ReminderDao

    abstract fun goalSettingsDao(): GoalSettingsDao

    abstract fun limitedOfferDao(): LimitedOfferDao

    /**
     * SyncAdapter applies the List and ListItem kinds to the swList and swListItem tables, so
     * these two daos see synced rows only if their entities keep those table names.
     */
    abstract fun listDao(): ListDao

    abstract fun listItemDao(): ListItemDao

    abstract fun emotionsMeterDao(): EmotionsMeterDao

    abstract fun newLifeChartDao(): NewLifeChartDao

    /**
     * SyncAdapter.Type has no CalendarEvent kind, so SyncAdapter never sends or applies these
     * rows.
     */
    abstract fun calendarEventDao(): CalendarEventDao

    /**
     * A NetworkOperation names a model's objectId; SyncAdapter.sync leaves any object with such a
     * pending operation as it is locally, and execute builds the request body from that objectId's
     * row.
     */
    abstract fun networkOperationDao(): NetworkOperationDao

    /**
     * SyncAdapter.sync stamps each row it applies with the current account's local objectId, or 0
     * when currentAccount() returns null.
     */
    abstract fun accountDao(): AccountDao
}
