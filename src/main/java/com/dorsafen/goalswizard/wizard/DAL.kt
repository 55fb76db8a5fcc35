/*
 * Provides one process-wide access point to the data layer: a singleton, set up once through
 * initialize with a Wizard, that lazily builds one controller per model type from the Wizard's
 * database DAOs, network services and context. Most controllers are private and are reached
 * through the two get overloads, which map a model class or a model instance to its controller. A
 * few managers are also public properties. Each controller sits in its own AtomicReference and is
 * created on first access, so nothing is built for model types that are never used. initialize
 * must run before getInstance or instance, and two suspend helpers delete a task with its
 * occurrences and save an arbitrary object.
 */
package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.adapters.SyncAdapter
import com.dorsafen.goalswizard.wizard.database.calendarEvent.CalendarEvent
import com.dorsafen.goalswizard.wizard.database.emotionsmeter.EmotionsMeter
import com.dorsafen.goalswizard.wizard.database.models.Chart
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.GoalSettings
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.LifeVision
import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer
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

import java.util.concurrent.atomic.AtomicReference

import kotlin.reflect.KClass

/**
 * The constructor is private, so the companion's initialize is the only way to get a DAL. The
 * wrapped wizard supplies the database, network services and context that every controller is
 * built from. It is read only inside the lazy getters, not at construction.
 */
class DAL private constructor(private val wizard: Wizard) {

    /**
     * Every field below starts out null and is filled by its matching property getter the first
     * time that getter is read. After that the stored controller is returned for the life of this
     * DAL, since nothing here resets a reference.
     */
    private val accountManagerRef = AtomicReference<AccountManager>()
    private val goalManagerRef = AtomicReference<NetworkObjectController<Goal>>()
    private val goalTypeManagerRef = AtomicReference<NetworkObjectController<GoalType>>()
    private val chartManagerRef = AtomicReference<NetworkObjectController<Chart>>()
    private val lifeVisionManagerRef = AtomicReference<NetworkObjectController<LifeVision>>()
    /**
     * Unit types, limited offers and calendar events use a plain ObjectController built from a DAO
     * alone. They get no network operation DAO or sync type, unlike the NetworkObjectController
     * entries.
     */
    private val unitTypeManagerRef = AtomicReference<ObjectController<UnitType>>()
    private val unitManagerRef = AtomicReference<ObjectController<Unit>>()
    private val taskTypeManagerRef = AtomicReference<NetworkObjectController<TaskType>>()
    private val taskManagerRef = AtomicReference<NetworkObjectController<Task>>()
    private val subTaskManagerRef = AtomicReference<NetworkObjectController<SubTasks>>()
    private val taskOccurrenceManagerRef = AtomicReference<NetworkObjectController<TaskOccurrence>>()
    private val diaryManagerRef = AtomicReference<NetworkObjectController<Diary>>()
    private val noteManagerRef = AtomicReference<NetworkObjectController<Note>>()
    private val noteTypeManagerRef = AtomicReference<NetworkObjectController<NoteType>>()
    private val tagManagerRef = AtomicReference<NetworkObjectController<Tag>>()
    private val goalProgressManagerRef = AtomicReference<NetworkObjectController<GoalProgress>>()
    private val questionAnswerManagerRef = AtomicReference<NetworkObjectController<QuestionAnswer>>()
    private val settingsManagerRef = AtomicReference<NetworkObjectController<Settings>>()
    /**
     * Collaborators, files, daily tips, reminders, friends and the account have their own manager
     * classes instead of the generic controller.
     */
    private val collaboratorManagerRef = AtomicReference<CollaboratorManager>()
    private val shareObjectManagerRef = AtomicReference<NetworkObjectController<ShareObject>>()
    private val fileManagerRef = AtomicReference<FileManager>()
    private val dailyTipsManagerRef = AtomicReference<DailyTipsManager>()
    private val reminderManagerRef = AtomicReference<ReminderManager>()
    private val goalSettingsManagerRef = AtomicReference<NetworkObjectController<GoalSettings>>()
    private val limitedOfferManagerRef = AtomicReference<ObjectController<LimitedOffer>>()
    private val sortingInfoManagerRef = AtomicReference<NetworkObjectController<SortingInfo>>()
    private val listManagerRef = AtomicReference<NetworkObjectController<SWList>>()
    private val listItemManagerRef = AtomicReference<NetworkObjectController<SWListItem>>()
    private val emotionsMeterRef = AtomicReference<NetworkObjectController<EmotionsMeter>>()
    private val newLifeChartRef = AtomicReference<NetworkObjectController<NewLifeChart>>()
    private val friendManagerRef = AtomicReference<FriendManager>()
    private val calendarEventManagerRef = AtomicReference<ObjectController<CalendarEvent>>()

     /**
      * This manager is public, unlike most controllers here. It is built from the network's
      * account service plus the whole database object rather than a single DAO.
      */
     val accountManager: AccountManager
        get() {
            // Creation uses no lock. Two threads that both see null may each build an
            // AccountManager, but compareAndSet lets only the first store its object. The other
            // object is dropped, and both callers then read and return the stored one.
            if (accountManagerRef.get() == null) {
                // The constructor arguments are evaluated before compareAndSet runs, so a thread
                // that loses the race still builds an instance from wizard.wizardNetwork and
                // wizard.wizardDatabase, and only the winner's is kept.
                accountManagerRef.compareAndSet(null, AccountManager(wizard.wizardNetwork.accountService, wizard.wizardDatabase))
            }
            // The getter reads the reference again instead of returning a local object, so every
            // caller sees the same instance even after losing the race.
            return accountManagerRef.get()
        }

    /**
     * Like the other NetworkObjectController getters, this pairs the model's DAO with the shared
     * networkOperationDao and a SyncAdapter.Type tag, here Goal.
     */
    private val goalManager: NetworkObjectController<Goal>
        get() {
            if (goalManagerRef.get() == null) {
                goalManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.goalDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.Goal))
            }
            return goalManagerRef.get()
        }

    private val goalTypeManager: NetworkObjectController<GoalType>
        get() {
            if (goalTypeManagerRef.get() == null) {
                goalTypeManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.goalTypeDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.GoalType))
            }
            return goalTypeManagerRef.get()
        }

    /**
     * The property is declared as the wider ObjectController type, while its reference and the
     * built object are NetworkObjectController. Callers going through get() only see the
     * ObjectController view anyway.
     */
    private val chartManager: ObjectController<Chart>
        get() {
            if (chartManagerRef.get() == null) {
                // Chart objects are tagged with SyncAdapter.Type.LifeChart, not a type named after
                // Chart.
                chartManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.chartDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.LifeChart))
            }
            return chartManagerRef.get()
        }

    private val lifeVisionManager: NetworkObjectController<LifeVision>
        get() {
            if (lifeVisionManagerRef.get() == null) {
                lifeVisionManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.lifeVisionDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.LifeVision))
            }
            return lifeVisionManagerRef.get()
        }

    private val unitTypeManager: ObjectController<UnitType>
        get() {
            if (unitTypeManagerRef.get() == null) {
                // No networkOperationDao or sync type is passed here, unlike the unit controller
                // just below.
                unitTypeManagerRef.compareAndSet(null, ObjectController(wizard.wizardDatabase.unitTypeDao()))
            }
            return unitTypeManagerRef.get()
        }

    private val unitManager: ObjectController<Unit>
        get() {
            if (unitManagerRef.get() == null) {
                // The reference is typed ObjectController, but the object stored is a
                // NetworkObjectController tagged SyncAdapter.Type.Units.
                unitManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.unitDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.Units))
            }
            return unitManagerRef.get()
        }

    private val taskTypeManager: NetworkObjectController<TaskType>
        get() {
            if (taskTypeManagerRef.get() == null) {
                taskTypeManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.taskTypeDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.TaskType))
            }
            return taskTypeManagerRef.get()
        }

    private val taskManager: NetworkObjectController<Task>
        get() {
            if (taskManagerRef.get() == null) {
                taskManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.taskDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.Task))
            }
            return taskManagerRef.get()
        }

    private val subTasksManager: NetworkObjectController<SubTasks>
        get() {
            if (subTaskManagerRef.get() == null) {
                // The property is subTasksManager while its reference is subTaskManagerRef. The
                // get() branches use the property, and the sync tag is SyncAdapter.Type.SubTasks.
                subTaskManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.subTasksDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.SubTasks))
            }
            return subTaskManagerRef.get()
        }

    private val taskOccurrenceManager: NetworkObjectController<TaskOccurrence>
        get() {
            if (taskOccurrenceManagerRef.get() == null) {
                taskOccurrenceManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.taskOccurrenceDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.TaskOccurrence))
            }
            return taskOccurrenceManagerRef.get()
        }

    private val diaryManager: NetworkObjectController<Diary>
        get() {
            if (diaryManagerRef.get() == null) {
                diaryManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.diaryDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.Diary))
            }
            return diaryManagerRef.get()
        }

    private val noteManager: NetworkObjectController<Note>
        get() {
            if (noteManagerRef.get() == null) {
                noteManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.noteDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.Note))
            }
            return noteManagerRef.get()
        }

    private val noteTypeManager: NetworkObjectController<NoteType>
        get() {
            if (noteTypeManagerRef.get() == null) {
                noteTypeManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.noteTypeDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.NoteType))
            }
            return noteTypeManagerRef.get()
        }

    private val tagManager: NetworkObjectController<Tag>
        get() {
            if (tagManagerRef.get() == null) {
                tagManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.tagDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.Tag))
            }
            return tagManagerRef.get()
        }

    private val sortingInfoManager: NetworkObjectController<SortingInfo>
        get() {
            if (sortingInfoManagerRef.get() == null) {
                sortingInfoManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.sortingInfoDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.SortingInfo))
            }
            return sortingInfoManagerRef.get()
        }

    private val goalProgressManager: NetworkObjectController<GoalProgress>
        get() {
            if (goalProgressManagerRef.get() == null) {
                goalProgressManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.goalProgressDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.GoalProgress))
            }
            return goalProgressManagerRef.get()
        }

    private val questionAnswerManager: NetworkObjectController<QuestionAnswer>
        get() {
            if (questionAnswerManagerRef.get() == null) {
                // QuestionAnswer objects are tagged SyncAdapter.Type.Question.
                questionAnswerManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.questionAnswerDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.Question))
            }
            return questionAnswerManagerRef.get()
        }

    private val settingsManager: NetworkObjectController<Settings>
        get() {
            if (settingsManagerRef.get() == null) {
                settingsManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.settingsDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.Settings))
            }
            return settingsManagerRef.get()
        }

    /**
     * This manager is public and built from three sources: the collaborator DAO, the shared
     * network operation DAO and the network collaboratorService. get() also returns it for
     * Collaborator.
     */
    val collaboratorManager: CollaboratorManager
        get() {
            if (collaboratorManagerRef.get() == null) {
                collaboratorManagerRef.compareAndSet(null,
                        CollaboratorManager(wizard.wizardDatabase.collaboratorDao(),
                                wizard.wizardDatabase.networkOperationDao(),
                                wizard.wizardNetwork.collaboratorService))
            }
            return collaboratorManagerRef.get()
        }

    /**
     * This manager is built from the friend DAO and friendService only, with no
     * networkOperationDao. Both get overloads return it for SWFriend.
     */
    val friendManager: FriendManager
        get() {
            if (friendManagerRef.get() == null) {
                friendManagerRef.compareAndSet(null,
                        FriendManager(wizard.wizardDatabase.friendDao(),
                                wizard.wizardNetwork.friendService))
            }
            return friendManagerRef.get()
        }

    private val shareObjectManager: NetworkObjectController<ShareObject>
        get() {
            if (shareObjectManagerRef.get() == null) {
                shareObjectManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.shareObjectDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.ShareObject))
            }
            return shareObjectManagerRef.get()
        }

    /**
     * This manager is private and takes the file DAO plus networkOperationDao but no sync type. It
     * is reached through get() for File.
     */
    private val fileManager: FileManager
        get() {
            if (fileManagerRef.get() == null) {
                fileManagerRef.compareAndSet(null, FileManager(wizard.wizardDatabase.fileDao(), wizard.wizardDatabase.networkOperationDao()))
            }
            return fileManagerRef.get()
        }

    /**
     * This manager depends only on the network dailyTipsService and touches no DAO. It has no
     * branch in either get(), so this property is its only way in.
     */
    val dailyTipsManager: DailyTipsManager
        get() {
            if (dailyTipsManagerRef.get() == null) {
                dailyTipsManagerRef.compareAndSet(null,
                        DailyTipsManager(wizard.wizardNetwork.dailyTipsService))
            }
            return dailyTipsManagerRef.get()
        }

    /**
     * This is the only controller given wizard.context, alongside the reminder DAO. It is public
     * and is also returned by get() for Reminder.
     */
    val reminderManager: ReminderManager
        get() {
            if (reminderManagerRef.get() == null) {
                reminderManagerRef.compareAndSet(null, ReminderManager(wizard.context, wizard.wizardDatabase.reminderDao()))
            }
            return reminderManagerRef.get()
        }

    private val goalSettingsManager: NetworkObjectController<GoalSettings>
        get() {
            if (goalSettingsManagerRef.get() == null) {
                goalSettingsManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.goalSettingsDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.GoalSettings))
            }
            return goalSettingsManagerRef.get()
        }

    /**
     * This is a plain ObjectController over limitedOfferDao(), with no network tag.
     */
    private val limitedOfferManager: ObjectController<LimitedOffer>
        get() {
            if (limitedOfferManagerRef.get() == null) {
                limitedOfferManagerRef.compareAndSet(null, ObjectController(wizard.wizardDatabase.limitedOfferDao()))
            }
            return limitedOfferManagerRef.get()
        }
    private val listManager: NetworkObjectController<SWList>
        get() {
            if (listManagerRef.get() == null) {
                // SWList and SWListItem have separate controllers, tagged SyncAdapter.Type.List
                // and SyncAdapter.Type.ListItem.
                listManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.listDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.List))
            }
            return listManagerRef.get()
        }

    private val listItemManager: NetworkObjectController<SWListItem>
        get(){
            if (listItemManagerRef.get() == null) {
                listItemManagerRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.listItemDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.ListItem))
            }
            return listItemManagerRef.get()
        }

    private val emotionsMeter: NetworkObjectController<EmotionsMeter>
        get() {
            if (emotionsMeterRef.get() == null) {
                emotionsMeterRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.emotionsMeterDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.EmotionsMeter))
            }
            return emotionsMeterRef.get()
        }


    private val newLifeChart: NetworkObjectController<NewLifeChart>
        get() {
            if (newLifeChartRef.get() == null) {
                newLifeChartRef.compareAndSet(null, NetworkObjectController(wizard.wizardDatabase.newLifeChartDao(), wizard.wizardDatabase.networkOperationDao(), SyncAdapter.Type.NewLifeChart))
            }
            return newLifeChartRef.get()
        }

    /**
     * The property is named calendarEventDao, but it returns an ObjectController over
     * wizard.wizardDatabase.calendarEventDao(). Its reference field is calendarEventManagerRef.
     */
    private val calendarEventDao : ObjectController<CalendarEvent>
        get() {
            if (calendarEventManagerRef.get() == null) {
                calendarEventManagerRef.compareAndSet(null, ObjectController(wizard.wizardDatabase.calendarEventDao()))
            }
            return calendarEventManagerRef.get()
        }

    /**
     * Maps a model class to its controller and builds the controller on the first request for it.
     * Every branch casts to ObjectController<T>, and because the type argument is erased, that
     * cast checks only the raw type. Each branch must therefore pair a class with the controller
     * made from that model's own DAO.
     */
    fun <T : DataModel> get(kClass: KClass<T>): ObjectController<T> {
        // Any DataModel class not listed, including one that only extends a listed class, reaches
        // else and throws a plain Exception carrying "Invalid Object Type".
        return when (kClass) {
            // when compares KClass values with equals, so each branch matches one exact class. For
            // example, Task::class yields taskManager, creating it on the first call, while the
            // KClass of a subclass of Task falls through to else.
            Goal::class -> goalManager as ObjectController<T>
            GoalType::class -> goalTypeManager as ObjectController<T>
            Chart::class -> chartManager as ObjectController<T>
            LifeVision::class -> lifeVisionManager as ObjectController<T>
            UnitType::class -> unitTypeManager as ObjectController<T>
            // Unit here is the imported model class, not kotlin.Unit.
            Unit::class -> unitManager as ObjectController<T>
            TaskType::class -> taskTypeManager as ObjectController<T>
            Task::class -> taskManager as ObjectController<T>
            SubTasks::class -> subTasksManager as ObjectController<T>
            TaskOccurrence::class -> taskOccurrenceManager as ObjectController<T>
            Diary::class -> diaryManager as ObjectController<T>
            Note::class -> noteManager as ObjectController<T>
            NoteType::class -> noteTypeManager as ObjectController<T>
            Tag::class -> tagManager as ObjectController<T>
            GoalProgress::class -> goalProgressManager as ObjectController<T>
            QuestionAnswer::class -> questionAnswerManager as ObjectController<T>
            Settings::class -> settingsManager as ObjectController<T>
            // The Collaborator, File, Reminder and SWFriend branches return the dedicated manager
            // objects through the same cast.
            Collaborator::class -> collaboratorManager as ObjectController<T>
            ShareObject::class -> shareObjectManager as ObjectController<T>
            File::class -> fileManager as ObjectController<T>
            Reminder::class -> reminderManager as ObjectController<T>
            GoalSettings::class -> goalSettingsManager as ObjectController<T>
            LimitedOffer::class -> limitedOfferManager as ObjectController<T>
            SortingInfo::class -> sortingInfoManager as ObjectController<T>
            SWList::class -> listManager as ObjectController<T>
            SWListItem::class -> listItemManager as ObjectController<T>
            EmotionsMeter::class -> emotionsMeter as ObjectController<T>
            NewLifeChart::class -> newLifeChart as ObjectController<T>
            SWFriend::class -> friendManager as ObjectController<T>
            CalendarEvent::class -> calendarEventDao as ObjectController<T>
            else -> throw Exception("Invalid Object Type")
        }
    }

    /**
     * Same mapping keyed on an instance instead of a class: the parameter named kClass is a model
     * object, and each branch is an is test, so subclasses of a listed model match too. Branches
     * are tried top to bottom and the first match wins, so if one listed model extended another,
     * the earlier branch would decide.
     */
    fun <T : DataModel> get(kClass: T): ObjectController<T> {
        // A DataModel value of any unlisted type throws the same Exception as the KClass overload.
        return when (kClass) {
            is Goal -> goalManager as ObjectController<T>
            is GoalType -> goalTypeManager as ObjectController<T>
            is Chart -> chartManager as ObjectController<T>
            is LifeVision -> lifeVisionManager as ObjectController<T>
            is UnitType -> unitTypeManager as ObjectController<T>
            is Unit -> unitManager as ObjectController<T>
            is TaskType -> taskTypeManager as ObjectController<T>
            is Task -> taskManager as ObjectController<T>
            is SubTasks -> subTasksManager as ObjectController<T>
            is TaskOccurrence -> taskOccurrenceManager as ObjectController<T>
            is Diary -> diaryManager as ObjectController<T>
            is Note -> noteManager as ObjectController<T>
            is NoteType -> noteTypeManager as ObjectController<T>
            is Tag -> tagManager as ObjectController<T>
            is GoalProgress -> goalProgressManager as ObjectController<T>
            is QuestionAnswer -> questionAnswerManager as ObjectController<T>
            is Settings -> settingsManager as ObjectController<T>
            is Collaborator -> collaboratorManager as ObjectController<T>
            is ShareObject -> shareObjectManager as ObjectController<T>
            is File -> fileManager as ObjectController<T>
            is Reminder -> reminderManager as ObjectController<T>
            is GoalSettings -> goalSettingsManager as ObjectController<T>
            is LimitedOffer -> limitedOfferManager as ObjectController<T>
            is SortingInfo -> sortingInfoManager as ObjectController<T>
            is SWList -> listManager as ObjectController<T>
            is SWListItem -> listItemManager as ObjectController<T>
            is EmotionsMeter -> emotionsMeter as ObjectController<T>
            is NewLifeChart -> newLifeChart as ObjectController<T>
            is SWFriend -> friendManager as ObjectController<T>
            is CalendarEvent -> calendarEventDao as ObjectController<T>
            else -> throw Exception("Invalid Object Type")
        }
    }

    /** Deletes the task and every occurrence of it. */
    suspend fun deleteTaskWithOccurrence(taskId: Long) {
        // Occurrences are found with a taskId filter and deleted one at a time, each awaited
        // before the next. If any lookup or delete throws, the exception leaves the function and
        // the task itself is not deleted. With no matching occurrences, forEach does nothing and
        // only the task delete runs.
        TaskOccurrence.find(buildQuery("taskOccurrence", "taskId = ?", arrayOf(taskId))).await().forEach { it.delete().await() }
        // findById may yield null, for example when the task is already gone, and the safe calls
        // then skip both delete and its await.
        Task.findById(taskId).await()?.delete()?.await()
    }

    /** Saves a model object (anything else is left alone), then calls done. */
    suspend fun saveObject(any: Any, done: () -> kotlin.Unit) {
        (any as? DataModel)?.save()?.await()
        // This runs after the awaited save has finished, and also when any is not a DataModel,
        // since the safe cast turns that case into a no-op. If save throws, done is not called.
        // done is typed kotlin.Unit because the imported model Unit shadows the standard one in
        // this file.
        done()
    }

    /**
     * Holds the singleton. initialize and getInstance share a double-checked pattern on
     * cachedInstance, with the companion object as the lock. The instance property's getter is
     * renamed for the JVM to instance() because its default name, getInstance(), would clash with
     * the getInstance function below.
     */
    companion object {
        @Volatile private var cachedInstance: DAL? = null

        /** getInstance() as a property. */
        @get:JvmName("instance")
        val instance: DAL
            get() = getInstance()

        /**
         * Returns the existing DAL when one is already stored, so only the first call's wizard is
         * used. A later call with another Wizard gets the old instance back, and its argument is
         * ignored. The second null check inside the lock stops two racing first calls from each
         * building a DAL.
         */
        fun initialize(wizard : Wizard): DAL {
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: DAL(wizard).also { cachedInstance = it }
            }
        }

        /**
         * The fast path reads the volatile field. On null it rechecks under the lock, which
         * returns an instance that a concurrent initialize has just stored. Otherwise it throws
         * WizardException with code -1, so initialize must have run first.
         */
        fun getInstance(): DAL {
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: throw WizardException(-1, "")
            }
        }
    }
}
