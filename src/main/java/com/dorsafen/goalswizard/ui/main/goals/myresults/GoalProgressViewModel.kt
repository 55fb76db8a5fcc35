/*
 * Builds a per-day progress table for one goal and exposes it, with the goal's details, through
 * LiveData. initialize observes the goal's progress rows, all goals and all tasks; each callback
 * stores its list and calls buildData, which does nothing until all three lists have arrived.
 * buildData then rebuilds the day table, computes completeness from the tasks of the goal and its
 * milestones, loads type, shares and image, and posts the goal. setIsFull chooses between the
 * whole table and the newest nine days, and done writes edited rows back.
 */
package com.dorsafen.goalswizard.ui.main.goals.myresults

import android.content.Context
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.calculateCompleteness
import com.dorsafen.goalswizard.wizard.calculateCompletenessMilestone
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.Task
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking

class GoalProgressViewModel : ViewModel() {
    private var goalObjectId: Long = 0
    private lateinit var goal: Goal

    private val calendar = Calendar.getInstance()
    /**
     * A null here means that list has not arrived yet; buildData waits until milestones, tasks and
     * goalProgressList are all non-null.
     */
    private var milestones: List<Goal>? = null
    private var tasks: List<Task>? = null
    private var goalProgressList: List<GoalProgress>? = null

    val goalName = MutableLiveData<String>()
    val goalNote = MutableLiveData<String>()
    val goalDate = MutableLiveData<String>()
    val goalLiveData = MediatorLiveData<Goal>()
    val dataSet = mutableListOf<GoalProgress>()
    val dataSetLiveData = MutableLiveData<List<GoalProgress>>()

    val isCumulative = MutableLiveData<Boolean>()

    fun initialize(goalObjectId: Long, lifecycleOwner: LifecycleOwner) {
        runBlocking {
            this@GoalProgressViewModel.goalObjectId = goalObjectId
            // Clearing all three lists makes a repeated initialize wait for fresh data for the new
            // goal id instead of mixing in the previous goal's lists.
            milestones = null
            tasks = null
            goalProgressList = null

            GoalProgress.findLive(buildQuery("goalProgress", "goalId =?", arrayOf(goalObjectId))).observe(lifecycleOwner, {
                // Rows whose date string does not parse are dropped. Sorting ascending makes index
                // 0 the earliest entry, which buildGoalProgressData reads as firstEntryDate.
                goalProgressList = it.filter { item ->
                    item.date?.toDate() != null
                }.sortedBy { item -> item.date?.toDate() }
                buildData()
            })

            Goal.live.observe(lifecycleOwner, {
                it ?: return@observe
                // If the goal is not in the list yet, the callback returns before milestones is
                // assigned, so a first load keeps waiting.
                goal = it.firstOrNull { item -> item.objectId == goalObjectId } ?: return@observe
                // Milestones are the goals whose parentObjectId equals this goal's objectId.
                milestones = it.filter { item -> item.parentObjectId == goalObjectId }
                buildData()
            })

            Task.live.observe(lifecycleOwner, {
                tasks = it
                if (tasks != null) {
                    tasks = Task.filterNotShowTemplate(tasks!!)
                }
                buildData()
            })
        }
    }

    fun buildData() {
        runBlocking {
            if (goalProgressList == null || milestones == null || tasks == null) return@runBlocking

            buildGoalProgressData()

            // Collects the goal's own tasks plus the tasks of every milestone. For example, a goal
            // with two milestones holding 3 and 2 tasks, plus 1 task of its own, gives 6 tasks.
            val filteredTasks = mutableListOf<Task>()
            tasks?.let {
                filteredTasks.addAll(it.filter { task -> task.goalId == goal.objectId })
            }
            milestones?.forEach { goal ->
                tasks?.let {
                    filteredTasks.addAll(it.filter { task -> task.goalId == goal.objectId })
                }
            }

            // A goal whose parentObjectId is 0 is treated as top-level and gets its milestones
            // passed in; otherwise it is a milestone itself and gets an empty milestone list.
            if (goal.parentObjectId == 0L) {
                calculateCompleteness(goal, milestones ?: arrayListOf(), filteredTasks, goalProgressList ?: arrayListOf())
            } else {
                calculateCompletenessMilestone(goal, arrayListOf(), filteredTasks, goalProgressList ?: arrayListOf())
            }

            goal.goalType = GoalType.findById(goal.typeId).await()

            goal.shareObjects = ShareObject.find(buildQuery("shareObject", "modelType = ? AND modelObjectId = ?", arrayOf("goal", goal.objectId))).await().toMutableList()
            val file = File.find(buildQuery("file", "modelType = ? AND modelId = ?", arrayOf("goal", goal.objectId))).await()
            if (file.isNotEmpty()) {
                // When several files match, the last one returned is used for both imageFile and
                // the bitmap.
                goal.imageFile = file.last()
                goal.image = file.last().toBitmap()
            }

            goalLiveData.postValue(goal)
        }
    }

    /**
     * Sets LiveData through .value, so it must run on the main thread, as it does when reached
     * from the observers in initialize.
     */
    private suspend fun buildGoalProgressData() {
        goalName.value = goal.name

        goalNote.value = goal.note
        goalDate.value = goal.achieveDate?.toStringFormat("MMM d, yyyy").orEmpty()

        if (goal.unitIsNotEmpty()) {
            val units = com.dorsafen.goalswizard.wizard.database.models.Unit.get().await()
            goal.initUnit(units)
        }

        // Posts the goal early with name and units; buildData posts it again after completeness,
        // type and image are filled in.
        goalLiveData.postValue(goal)

        // True for any targetType except exactly "discrete", so a null or unknown type counts as
        // cumulative.
        isCumulative.value = goal.targetType == "cumulative" || goal.targetType != "discrete"

        val tableLimit = 30
        // Holds the current date after removeTime; the day loop stops once a day falls after it,
        // so the current day is the last row.
        val yesterday = Date().removeTime()
        // Moves the shared calendar back 30 days from now; it is reassigned
        // before the day loop below.
        calendar.time = Date()
        calendar.add(Calendar.DAY_OF_MONTH, -tableLimit)
        val tableLater = calendar.time.removeTime()
        val startingDate = goal.startingDate?.removeTime()
        val targetDate = goal.quantitativeTargetCreationDate?.removeTime()
        val firstEntryDate = if (goalProgressList?.isNotEmpty() == true)
            goalProgressList?.get(0)?.date?.toDate()
        else null

        // Takes the earliest non-null of four dates. If startingDate is 45 days ago and the others
        // are later, the table starts 45 days back; if all are more recent, it still reaches back
        // 30 days.
        val dates = mutableListOf<Date?>()
        dates.add(tableLater)
        dates.add(startingDate)
        dates.add(targetDate)
        dates.add(firstEntryDate)
        var minimumDate: Date? = null
        for (date in dates) {
            if (minimumDate != null) {
                if (date?.before(minimumDate) == true) minimumDate = date
            } else {
                minimumDate = date
            }
        }

        // One entry per day from the earliest date up to today
        dataSet.clear()
        calendar.time = minimumDate ?: Date()
        while (true) {
            // If removeTime yields null, the method returns early, skipping the reverse and
            // setIsFull.
            val firstDate = calendar.time.removeTime() ?: return
            if (firstDate.after(yesterday)) break

            // Days are matched to stored rows by exact string equality in "MM/dd/yyyy" form.
            val date = calendar.time.toStringFormat("MM/dd/yyyy")
            val progress = goalProgressList?.firstOrNull {
                it.date == date
            }

            // Days with no stored row get a new GoalProgress, so every day in the range has an
            // editable entry.
            if (progress == null) {
                dataSet.add(
                    GoalProgress(
                        goalObjectId,
                        date = date
                    )
                )
            } else {
                dataSet.add(progress)
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        // Reversing puts the newest day first, so take(9) in setIsFull returns the most recent
        // nine days.
        dataSet.reverse()

        setIsFull(false)
    }

    fun setIsFull(isFull: Boolean) {
        if (isFull) {
            dataSetLiveData.postValue(dataSet)
        } else {
            val list = dataSet.take(9)
            dataSetLiveData.postValue(list)
        }
    }

    /**
     * Saves immediately; calling this or setDifferential before the goal has loaded throws,
     * because goal is lateinit.
     */
    fun setTotal() {
        goal.targetType = "cumulative"
        isCumulative.value = true
        goal.save()
    }

    fun setDifferential() {
        goal.targetType = "discrete"
        isCumulative.value = false
        goal.save()
    }

    /**
     * Changes autoTrackingStatus only on the in-memory goal; it is persisted when the goal is next
     * saved, for example by setTotal or setDifferential.
     */
    fun goalTargetDisable(context: Context) {
        if (goal.targetType == "cumulative") return
        if (goal.autoTrackingStatus != "enabled") return

        goal.autoTrackingStatus = "disabled"
        AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom))
            .setMessage(context.getString(R.string.goal_tracking_stats_disable_message))
            .setPositiveButton(context.getString(R.string.ok)) { _, _ -> }
            .setCancelable(false)
            .create().show()
    }

    /**
     * Stored rows whose progress was edited are deleted when set to 0 and saved otherwise.
     * Unstored rows are saved only when non-zero, so untouched placeholder days are never written.
     */
    fun done() {
        for (item in dataSet) {
            if (item.objectId > 0) {
                if (item.modifiedProperties.has("progress")) {
                    if (item.progress == 0.0) {
                        item.delete()
                    } else {
                        item.save()
                    }
                }
            } else {
                if (item.progress != 0.0) {
                    item.save()
                }
            }
        }
    }
}
