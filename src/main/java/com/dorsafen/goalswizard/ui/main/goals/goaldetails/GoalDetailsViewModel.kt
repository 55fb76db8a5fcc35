/*
 * Holds the goal shown on the details screen and a working copy of it. The copy is published
 * through LiveData for the screen to observe. setGoal must run first: it fills both currentGoal
 * and tempGoal, and setGoalUnit and save fail without it. state picks the title, the menu, and
 * whether save also copies an original's milestones and activities. save writes the form values
 * onto currentGoal, stores it, replaces its picture, then copies those related objects.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.app.Application
import android.graphics.Bitmap

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.utils.duplicateGoal
import com.dorsafen.goalswizard.ui.main.utils.duplicateTask
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Unit
import com.dorsafen.goalswizard.wizardenums.GoalDetailState

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class GoalDetailsViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * getFont gives null when the font can't be loaded, so the !! makes construction throw in that
     * case.
     */
    private val fontSFProTextSemiBold = ResourcesCompat.getFont(app, R.font.sf_pro_text_semi_bold)!!
    private val fontSFProTextRegular = ResourcesCompat.getFont(app, R.font.sf_pro_text_regular)!!
    /**
     * Only setGoal assigns this; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var tempGoal: Goal
        private set
    /**
     * Only read by save, and only when state is DUPLICATE_GOAL_FULL.
     */
    private var goalToDuplicate: Goal? = null

    private val calendar: Calendar = Calendar.getInstance()
    /**
     * setGoal posts to it with postValue, so observers get the new copy on a later main-thread
     * pass, not during the call.
     */
    var tempGoalLiveData: MediatorLiveData<Goal> = MediatorLiveData()
    var goalIcon: Bitmap? = null
    var currentGoal: Goal? = null
    /**
     * Defaults to SET_GOAL until a caller changes it.
     */
    var state: GoalDetailState = GoalDetailState.SET_GOAL
    fun getTitle() =
        when (state) {
            GoalDetailState.SET_GOAL -> app.getString(R.string.set_goal)
            GoalDetailState.EDIT_GOAL -> app.getString(R.string.edit_goal)
            GoalDetailState.DUPLICATE_GOAL,
            GoalDetailState.DUPLICATE_GOAL_FULL -> app.getString(R.string.set_duplicate_goal)
        }

    /**
     * Edit mode gets cancel/done; the three create-style modes get back/next.
     */
    fun getMenuResourceId() =
        when (state) {
            GoalDetailState.SET_GOAL,
            GoalDetailState.DUPLICATE_GOAL,
            GoalDetailState.DUPLICATE_GOAL_FULL -> R.menu.back_next
            GoalDetailState.EDIT_GOAL -> R.menu.cancel_done
        }

    fun setGoalToDuplicate(goal: Goal) {
        goalToDuplicate = goal
    }

    /**
     * Updates currentGoal only if one is set, but tempGoal unconditionally, so this throws if
     * setGoal hasn't run.
     */
    fun setGoalUnit(unit: Unit) {
        currentGoal?.run {
            unitObject = unit
            unitId = unit.objectId
        }
        tempGoal.run {
            unitObject = unit
            unitId = unit.objectId
        }
    }

    /**
     * The options flag and icon are cleared so a picture picked for an earlier goal is not written
     * onto this one by save.
     */
    fun setGoal(goal: Goal) {
        goalDetailsOptionsExtended = false
        goalIcon = null
        currentGoal = goal
        tempGoal = Goal(
            parentObjectId = goal.parentObjectId,
            typeId = goal.typeId,
            name = goal.name,
            achieveDate = goal.achieveDate,
            feeling = goal.feeling,
            gain = goal.gain,
            importance = goal.importance,
            major = goal.isMajor,
            target = goal.isTarget,
            obstacle = goal.obstacle,
            price = goal.price,
            risk = goal.risk,
            status = goal.status,
            successMeasure = goal.successMeasure,
            holdingBack = goal.holdingBack,
            doDifferently = goal.doDifferently,
            completedDate = goal.completedDate,
            quantitativeTargetCreationDate = goal.quantitativeTargetCreationDate,
            quantitativeTarget = goal.quantitativeTarget,
            unit = goal.unit,
            targetType = goal.targetType,
            startingPoint = goal.startingPoint,
            note = goal.note,
            startingDate = goal.startingDate,
            unitId = goal.unitId,
            color = goal.color,
            unitString = goal.unitString
        )
        // These are set after construction because the constructor call above doesn't take them.
        tempGoal.image = currentGoal?.image
        tempGoal.imageFile = currentGoal?.imageFile
        tempGoal.unitObject = currentGoal?.unitObject
        tempGoal.goalType = currentGoal?.goalType
        tempGoal.isTempSmart = currentGoal?.isTempSmart ?: false
        tempGoalLiveData.postValue(tempGoal)
    }

    /**
     * Stores the bitmap as given; save later writes it as the goal's picture.
     */
    fun resizeAndSetGoalIcon(bitmap: Bitmap) {
        goalIcon = bitmap
    }

    /**
     * monthOfYear goes straight to Calendar.set, so it is zero-based. With a weekday of "Monday",
     * the ranges passed are semibold 0 to 6 and regular from 8 (lastIndex 5 plus 3) to the end,
     * just past the "|".
     */
    fun getDateFormat(year: Int, monthOfYear: Int, dayOfMonth: Int): CharSequence {
        val instance = Calendar.getInstance()
        instance.run {
            set(year, monthOfYear, dayOfMonth)
        }
        val mmm = instance.time.toStringFormat("MMM d, yyyy")
        val eeee = instance.time.toStringFormat("EEEE")
        val normal = "$eeee | $mmm".setTextAppearance(fontSFProTextSemiBold, null, 0, eeee.length)
        return normal.setTextAppearance(fontSFProTextRegular, null, eeee.lastIndex + 3, normal.length)
    }

    fun save(
        name: String,
        note: String?,
        quantitativeTarget: String,
        startingPoint: String,
        unitId: Long,
        achieveDate: Date?,
        startingDate: Date,
        importance: String,
        gain: String,
        price: String,
        risk: String,
        obstacle: String,
        holdingBack: String,
        doDifferently: String,
        typeId: Long,
        color: String = ""
    ) {
        // runBlocking waits for the launched IO job, so save returns only after the update,
        // picture and copies are stored, blocking the calling thread meanwhile.
        runBlocking {
            launch(Dispatchers.IO) {
                // Throws if setGoal never ran.
                currentGoal!!.run {
                    this.name = name
                    this.note = note
                    // Text that isn't a number becomes 0.0: "abc" gives 0.0, "12.5" gives 12.5.
                    this.quantitativeTarget = quantitativeTarget.toDoubleOrNull() ?: 0.0
                    this.startingPoint = startingPoint.toDoubleOrNull() ?: 0.0
                    this.unitId = unitId
                    this.achieveDate = achieveDate
                    this.startingDate = startingDate
                    this.importance = importance
                    this.gain = gain
                    this.price = price
                    this.risk = risk
                    this.obstacle = obstacle
                    this.holdingBack = holdingBack
                    this.doDifferently = doDifferently
                    this.typeId = typeId
                    this.color = color
                    // Awaited so the picture and copies below are saved only after the goal
                    // itself.
                    Wizard.updateGoal(this).await()
                    // A picture picked on this screen becomes the goal's picture, in place of the one it had.
                    goalIcon?.let { icon ->
                        imageFile?.takeIf { it.objectId > 0 }?.delete()?.await()
                        // The old file is deleted first only when its objectId is above 0. The new
                        // one is linked by this goal's objectId and the "goal" model type.
                        File(modelId = objectId, modelType = "goal").apply { bitmap = icon }.save().await()
                    }
                    // A full duplicate also copies the milestones and activities the goals list
                    // gathered on the original.
                    if (state == GoalDetailState.DUPLICATE_GOAL_FULL) goalToDuplicate?.let { original ->
                        original.relatedActivities?.forEach { duplicateTask(it).also { task -> task.goalId = objectId }.save().await() }
                        // Each milestone copy is re-parented to this goal. It is saved before its
                        // activities are copied, since they take copy.objectId as their goalId.
                        original.milestones?.forEach { milestone ->
                            val copy = duplicateGoal(milestone).also { it.parentObjectId = objectId }
                            copy.save().await()
                            milestone.relatedActivities?.forEach { duplicateTask(it).also { task -> task.goalId = copy.objectId }.save().await() }
                        }
                    }
                }
            }
        }
    }

    /**
     * setGoal resets this to false; otherwise it only holds what callers set.
     */
    var goalDetailsOptionsExtended = false
    /**
     * Each milestone is parented to currentGoal when one is set and is saved with saveNewGoal.
     * runBlocking holds the caller until the loop ends.
     */
    fun saveSmartGoalRelatedObjects(milestones: List<Goal>) {
        runBlocking {
            launch(Dispatchers.Default) {
                milestones.forEach { milestone ->
                    milestone.run {
                        currentGoal?.let { parentObjectId = it.objectId }
                        Wizard.saveNewGoal(this)
                    }
                }
            }
        }
    }
}
