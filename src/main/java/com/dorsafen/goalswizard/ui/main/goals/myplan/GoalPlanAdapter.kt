/*
 * Shows one goal's plan as a RecyclerView list of pairs, each a view-type constant and the item it
 * shows. setData hands in the list, getItemViewType reads each pair's first value,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder passes the pair's second
 * value to that holder's onBind. The holders share adapter state: the listeners set from outside,
 * the isAnimating flag that blocks taps on every row while a card is expanding, and the isChanging
 * flag that task rows set before their tag chips are built. The drag methods check which kinds of
 * row may swap, reorder the list object that setData received, and hand the result to the callback
 * given to milestonePosChangeListener.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.DialogEditBinding
import com.dorsafen.goalswizard.databinding.ListItemDiaryDetailMyplanBinding
import com.dorsafen.goalswizard.databinding.ListItemGoalPlanChildTaskBinding
import com.dorsafen.goalswizard.databinding.ListItemGoalPlanMilestoneBinding
import com.dorsafen.goalswizard.databinding.ListItemGoalPlanStartDateBinding
import com.dorsafen.goalswizard.databinding.ListItemGoalPlanTaskBinding
import com.dorsafen.goalswizard.databinding.ListItemGroupDefaultBinding
import com.dorsafen.goalswizard.databinding.ListItemNotesBinding
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.ui.dimBehind
import com.dorsafen.goalswizard.ui.setExpanded
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.showTarget
import com.dorsafen.goalswizard.ui.updateExpanded
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.journal.diary.DiaryDetailsPicturesAdapter
import com.dorsafen.goalswizard.ui.main.journal.lists.DiaryLifeChartAdapter
import com.dorsafen.goalswizard.ui.main.journal.lists.DiaryMoodMeterAdapter
import com.dorsafen.goalswizard.ui.main.subroutines.SubRoutinesAdapter
import com.dorsafen.goalswizard.ui.main.subtask.SubTaskAdapter
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerAdapter
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerClickListener
import com.dorsafen.goalswizard.utils.CardViewOutlineProvider
import com.dorsafen.goalswizard.wizard.convertDpToPixel
import com.dorsafen.goalswizard.wizard.decimal
import com.dorsafen.goalswizard.wizard.decimalTrackHabit
import com.dorsafen.goalswizard.wizard.getDuration
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task

import java.util.Date

/**
 * Adapter for one goal's plan screen. It shows one flat list of headers, the start date,
 * milestones, their child tasks, tasks, journal entries and notes, and each row is tagged with a
 * view type. It is also the drag contract: rows move in place while being dragged, and the final
 * order is reported once the drag ends.
 */
class GoalPlanAdapter(
    private val goal: Goal,
    var goalPlanClickListener: GoalPlanClickListener? = null
) :
    RecyclerView.Adapter<GoalPlanAdapter.GoalPlanViewHolder>(), ItemMoveCallback.ItemTouchHelperContract {

    /**
     * Shared by all holders rather than kept per row. The lambdas passed to setExpanded store
     * their argument here. While it is true, the tap handler of every expandable row ignores the
     * tap, so one card's expansion blocks toggling any other card.
     */
    private var isAnimating = false
    /**
     * Receives the whole list from onRowClear. It is lateinit, so milestonePosChangeListener must
     * be called before the first drag finishes, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var milestonePosChangedListener: (values: List<Pair<Int, Any>>) -> Unit
    /**
     * Pairs of a view-type constant from the companion object and the item bound to it: a Goal,
     * Task, Diary, Note or header value. The adapter keeps the caller's list object itself. It is
     * null until setData runs, and a null list counts as zero rows.
     */
    private var values: List<Pair<Int, Any>>? = null
    /**
     * Called with the row's item when a check icon is tapped: a Goal for milestones and a Task for
     * tasks. It is lateinit, so setOnCheckedChangeListener must run before the first tap, or that
     * tap throws UninitializedPropertyAccessException.
     */
    private lateinit var switchListener: (dataModel: Any) -> Unit
    /**
     * Handed to each SubTaskAdapter when a holder first creates one. Holders that have already
     * built their nested adapter keep the listener they received then, so set this before rows are
     * bound.
     */
    private var listener: OnItemClickListener? = null
    /**
     * Chooses the chip style in createTextView: true draws tags in the completed style and false
     * in the normal style. Task holders set it in their checked and unchecked helpers before they
     * create chips, so the order of steps inside onBind decides which style a row's tags get.
     * Journal and note rows read whatever value the last task bind left.
     */
    private var isChanging: Boolean = false
    /**
     * Start of the day on which the adapter was built. getTaskRepetitionDateText compares against
     * it, so "today" keeps meaning that day for as long as this adapter instance lives.
     */
    private val currentDate = removeTime(Date())!!
    /**
     * Receives the edit, delete and share actions from journal popups, plus taps on a journal
     * entry's voice records. While it is null, those taps do nothing.
     */
    private var diaryListener: GoalPlanJournalOnClickListener? = null
    /**
     * Receives the same actions for note rows, through their popup and their voice-record list.
     * While it is null, those taps do nothing.
     */
    private var noteListener: GoalPlanJournalOnClickListener? = null
    /**
     * Palette indexed by a task's pickedColor minus one, so pickedColor "1" selects colors[0] and
     * "3" selects colors[2]. Every use assumes that pickedColor parses as an integer from 1 to
     * colors.size.
     */
    private val colors = ApplicationUtil.color.pickerColors()

    /**
     * Stores the check-icon callback. It receives the raw row value typed as Any, so the caller
     * must cast it to Goal or Task itself.
     */
    fun setOnCheckedChangeListener(listener: (dataModel: Any) -> Unit) {
        this.switchListener = listener
    }

    /**
     * Registers the callback for the end of a drag. The list it receives is the same object that
     * was passed to setData, already reordered in place.
     */
    fun milestonePosChangeListener(listener: (values: List<Pair<Int, Any>>) -> Unit) {
        this.milestonePosChangedListener = listener
    }

    fun setNoteListener(listener: GoalPlanJournalOnClickListener) {
        this.noteListener = listener
    }

    fun setDiaryListener(listener: GoalPlanJournalOnClickListener) {
        this.diaryListener = listener
    }

    /**
     * Maps each view-type constant to its binding and holder class. A value outside the seven
     * constants falls back to the start-date holder, so an unknown type still renders, as a row
     * showing the goal's starting date.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalPlanViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_MILESTONE -> {
                val binding = ListItemGoalPlanMilestoneBinding.inflate(inflater, parent, false)
                ViewHolderMilestone(binding)
            }
            VIEW_TYPE_MILESTONE_CHILD_TASK -> {
                val binding = ListItemGoalPlanChildTaskBinding.inflate(inflater, parent, false)
                ViewHolderMilestoneChildTask(binding)
            }
            VIEW_TYPE_TASK -> {
                val binding = ListItemGoalPlanTaskBinding.inflate(inflater, parent, false)
                ViewHolderTask(binding)
            }
            VIEW_TYPE_START_DATE -> {
                val binding = ListItemGoalPlanStartDateBinding.inflate(inflater, parent, false)
                ViewHolderStartDate(binding)
            }
            VIEW_TYPE_GOAL_GROUP_NAME -> {
                val binding = ListItemGroupDefaultBinding.inflate(inflater, parent, false)
                GroupViewHolder(binding)
            }
            VIEW_TYPE_JOURNAL -> {
                val binding = ListItemDiaryDetailMyplanBinding.inflate(inflater, parent, false)
                MyPlanDiaryViewHolder(binding)
            }
            VIEW_TYPE_NOTE -> {
                val binding = ListItemNotesBinding.inflate(inflater, parent, false)
                MyPlanViewHolderNotes(binding)
            }

            else -> {
                val binding = ListItemGoalPlanStartDateBinding.inflate(inflater, parent, false)
                ViewHolderStartDate(binding)
            }
        }
    }

    /**
     * Only the item half of the pair reaches the holder. Each holder casts it to the type its view
     * type promises, so a pair whose constant and item don't match throws ClassCastException at
     * bind time.
     */
    override fun onBindViewHolder(holder: GoalPlanViewHolder, position: Int) {
        val value = values?.get(position)?.second
        holder.onBind(position, value)
    }

    /**
     * Besides counting rows, this scans the list every time RecyclerView asks for the count. If no
     * entry is a Goal with parentObjectId above 0, it calls
     * CoachMarkController.rvGroupAdapterEmptyItems(); String entries are skipped by the scan. An
     * empty list triggers that call too, while a null list returns 0 without it.
     */
    override fun getItemCount(): Int {
        if (values != null) {
            var flag = true
            for (it in values!!.indices) {
                if (values!![it].second !is String) {
                    if (values!![it].second is Goal) {
                        if ((values!![it].second as Goal).parentObjectId > 0) {
                            flag = false
                            break
                        }
                    }
                }
            }
            if (flag)
                CoachMarkController.rvGroupAdapterEmptyItems()
            return values?.size ?: 0
        } else
            return values?.size ?: 0
    }

    /**
     * Returns the pair's first value. values must be set and position must be in range, because
     * the !! throws otherwise.
     */
    override fun getItemViewType(position: Int): Int {
        return values?.get(position)!!.first
    }

    /**
     * Stores the given list object, not a copy, and redraws every row. Because onRowMoved reorders
     * this same object, the caller's own list also changes while rows are dragged.
     */
    fun setData(values: List<Pair<Int, Any>>) {
        this.values = values
        notifyDataSetChanged()
    }

    /**
     * Forwards a click on the given view to goalPlanClickListener.onClick with the row's model.
     * Milestone and task rows use it for their more buttons. While goalPlanClickListener is null,
     * the click does nothing.
     */
    private fun setListener(view: View, dataModel: DataModel) {
        view.setOnClickListener { v ->
            var location = IntArray(2)
            view.getLocationOnScreen(location)
            goalPlanClickListener?.onClick(dataModel)
        }
    }

    /**
     * Overload that stores the sub-task listener. It has nothing to do with the private
     * setListener above, which wires the more buttons.
     */
    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Styles a card as completed or active. A completed card shows the border, drops its elevation
     * to 0, takes the completed drawable and uses the rounded CardViewOutlineProvider built by the
     * holder. An active card gets its elevation from the card_elevation dimension, the item_shape
     * drawable and its original outline provider back.
     */
    private fun setBackground(
        context: Context,
        isCompleted: Boolean,
        border: View,
        childCardView: MaterialCardView,
        outlineProvider: ViewOutlineProvider,
        defaultOutlineProvider: ViewOutlineProvider,
        pickedColor: String? = null
    ) {
        if (isCompleted) {
            border.visibility = View.VISIBLE
            childCardView.cardElevation = 0F
            childCardView.background =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.goal_child_activity_completed_background
                )
            childCardView.outlineProvider = outlineProvider
        } else {
            // An active card shows the border only when a color has been picked and the flavor is
            // ProductivityWizard; pickedColor "2", for example, tints it colors[1]. Milestones
            // pass no pickedColor, so an active milestone never shows the border.
            if (pickedColor != null && pickedColor.isNotEmpty() && ApplicationUtil.flavor == "ProductivityWizard") {
                border.visibility = View.VISIBLE
                border.background.setColorFilter(
                    colors[pickedColor.toInt() - 1],
                    PorterDuff.Mode.SRC_IN
                )
            } else
                border.visibility = View.GONE

            // Elevation, background and outline provider are all set again on this branch because
            // a recycled holder may still carry the completed settings of an earlier row.
            childCardView.cardElevation =
                context.resources.getDimensionPixelSize(R.dimen.card_elevation).toFloat()
            childCardView.background =
                ContextCompat.getDrawable(context, R.drawable.item_shape)
            childCardView.outlineProvider = defaultOutlineProvider
        }
    }


    /**
     * Adds one TextView chip to the ChipGroup for each entry of parts, styled by isChanging. It
     * never removes chips, so callers clear the group first. A null parts list adds nothing.
     * Entries aren't trimmed, so the tags "a, b" give the chips "a" and " b".
     */
    private fun createTextView(
        context: Context,
        parts: List<String>?,
        linearLayout: ChipGroup
    ) {
        // All chips share this one LayoutParams object. The margin and padding values here are raw
        // pixels, not dp.
        val params: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        params.setMargins(0, 0, 10, 0)

        parts?.indices?.forEach {
            val txtView = TextView(context)
            txtView.layoutParams = params
            txtView.alpha = 0.8f
            // isChanging true gives the completed look, with the card_view_completed_background
            // drawable and bali_hai text. False gives the button_style_color background and
            // text_color text.
            if (!isChanging) {
                txtView.background =
                    ContextCompat.getDrawable(context, R.drawable.button_style_color)
                txtView.setTextColor(ContextCompat.getColor(context, R.color.text_color))
            } else {
                txtView.background =
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.card_view_completed_background
                    )
                txtView.setTextColor(ContextCompat.getColor(context, R.color.bali_hai))
            }
            txtView.typeface = Typeface.create("sf_pro_display_regular-serif-light", Typeface.NORMAL)
            txtView.textSize = 14f
            txtView.setPadding(8, 2, 8, 2)
            txtView.text = parts[it]
            linearLayout.addView(txtView)
        }
    }


    /**
     * Recurring tasks return repetitionText2 unchanged. For other tasks both dates are formatted
     * as "MMM d, yyyy" and the strings are compared, so only the calendar day counts: a task at
     * 23:00 on the same day as currentDate gets the "today" string. Any other date returns its
     * formatted text, and a null task date returns null.
     */
    private fun getTaskRepetitionDateText(context: Context, task: Task): String? {
        return if (task.isRecurring) {
            task.repetitionText2
        } else {
            val currentDateStr = currentDate.toStringFormat("MMM d, yyyy")
            val taskDateStr = task.date?.toStringFormat("MMM d, yyyy")
            if (currentDateStr == taskDateStr) {
                context.getString(R.string.today)
            } else {
                taskDateStr
            }
        }
    }

    private fun setSharingState(itemView: View, connectedData: IShareObject) {
        if (goal.isReadOnly) {
            itemView.setOnClickListener(null)
            itemView.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    android.R.color.transparent
                )
            )
        } else
            itemView.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    android.R.color.transparent
                )
            )
    }

    /**
     * Common base so that onBindViewHolder can bind any row with one call. Each subclass casts
     * value to its own item type and sets the views it owns, since holders are reused for other
     * rows.
     */
    abstract class GoalPlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun onBind(position: Int, value: Any?)
    }

    /**
     * Section header. The title depends only on the item's type: a Goal value shows the adapter's
     * own goal name, not the value's, while Diary and Note values show the journal and note
     * strings. Any other value keeps the title and icon from the holder's previous bind.
     */
    inner class GroupViewHolder(binding: ListItemGroupDefaultBinding) :
        GoalPlanViewHolder(binding.root) {
        private val tvTitle = binding.tvTitle
        private val dividerTop = binding.dividerTop
        override fun onBind(position: Int, value: Any?) {
            dividerTop.visibility = View.VISIBLE
            tvTitle.visibility = View.VISIBLE
            dividerTop.backgroundTintList =
                ContextCompat.getColorStateList(itemView.context, R.color.bali_hai)
            if (value is Goal) {
                tvTitle.text = goal.name
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_section_done,
                    0,
                    0,
                    0
                )
            } else if (value is Diary) {
                tvTitle.text = itemView.context.getString(R.string.journal)
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_section_date,
                    0,
                    0,
                    0
                )
            } else if (value is Note) {
                tvTitle.text = itemView.context.getString(R.string.note)
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_section_date,
                    0,
                    0,
                    0
                )
            }
            // Keeps the header on one line that ends in an ellipsis, whatever the title length.
            tvTitle.maxLines = 1
            tvTitle.ellipsize = TextUtils.TruncateAt.END
            tvTitle.setSingleLine(true)


        }
    }

    /**
     * Ignores value and shows the adapter goal's startingDate formatted as "MMM d, yyyy". A null
     * starting date leaves the text empty.
     */
    inner class ViewHolderStartDate(binding: ListItemGoalPlanStartDateBinding) :
        GoalPlanViewHolder(binding.root) {
        private val tvStartingDate = binding.tvStartingDate

        override fun onBind(position: Int, value: Any?) {
            tvStartingDate.text = goal.startingDate?.toStringFormat("MMM d, yyyy")
        }
    }

    /**
     * Row for a milestone Goal: icon, title, note, target, achieve date and progress bar, plus a
     * details section that expands. Both outline providers are captured when the holder is
     * created, so setBackground can switch between the card's original outline and the rounded
     * one.
     */
    inner class ViewHolderMilestone(binding: ListItemGoalPlanMilestoneBinding) :
        GoalPlanViewHolder(binding.root) {
        private val ivIcon = binding.ivIcon
        private val tvTitle = binding.tvTitle
        private val tvTargetDate = binding.tvTargetDate
        private val tvNote = binding.tvNote
        private val tvTargetValue = binding.tvTargetValue
        private val targetValueIV = binding.targetValueIv
        private val goalPlanMoreIV = binding.goalPlanMoreIv
        private val planMilestoneContainer = binding.planMilestoneContainer

        private val childCardView: MaterialCardView = binding.milestoneCardView
        private val detailsMilestoneContainer = binding.detailsMilestoneContainer
        private val progressBar = binding.progressBarMilestone
        private val border = binding.borderGoalPlanMilestone

        /**
         * The card's own provider, captured before setBackground ever replaces it, so that active
         * rows can get it back.
         */
        private var defaultOutlineProvider: ViewOutlineProvider =
            childCardView.outlineProvider

        private var outlineProvider: ViewOutlineProvider =
            CardViewOutlineProvider(childCardView.radius)

        /**
         * childTaskAnim runs first and gives the card its expansion state from the model. Access
         * state, texts, visibility, background, progress bar and coach marks are then all set from
         * the same Goal.
         */
        override fun onBind(position: Int, value: Any?) {
            val connectedData = (value as Goal)

            // Only the exact status string "Completed" counts as done. Any other status, "On Hold"
            // included, gets the flag icon.
            val icId = if (connectedData.status == "Completed") R.drawable.ic_complete
            else R.drawable.ic_flag
            childTaskAnim(connectedData)

            ivIcon.setImageResource(icId)
            // Resets the more button, icon and background to the editable defaults so a recycled
            // holder doesn't keep an earlier row's read-only look. Only the isReadOnly branch
            // below changes them.
            goalPlanMoreIV.visibility = View.VISIBLE
            ivIcon.isEnabled = true
            planMilestoneContainer.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    android.R.color.transparent
                )
            )
            if (connectedData.isReadOnly) {
                goalPlanMoreIV.visibility = View.GONE
                ivIcon.isEnabled = false
                planMilestoneContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.red_only_item_background_color
                    )
                )
            } else
                if (connectedData.isOwner && connectedData.isSharedWithMe) {
                    goalPlanMoreIV.visibility = View.VISIBLE
                    ivIcon.isEnabled = true
                } else
                    if (connectedData.isCollaborator) {
                        goalPlanMoreIV.visibility = View.VISIBLE
                        ivIcon.isEnabled = true
                    } else
                        if (connectedData.isSharedByMe) {
                            goalPlanMoreIV.visibility = View.VISIBLE
                            ivIcon.isEnabled = true
                        } else {
                            goalPlanMoreIV.visibility = View.VISIBLE
                            ivIcon.isEnabled = true
                        }

            // The icon forwards the whole Goal to switchListener. For read-only milestones the
            // icon was disabled above, and a disabled view doesn't deliver clicks.
            ivIcon.setOnClickListener {
                switchListener.invoke(value)
            }

            tvTitle.text = connectedData.name
            tvNote.text = connectedData.note
            // The result prefix ends with a slash and appears only when currentResult is positive.
            // A result of 0 drops it, leaving just the target and the unit.
            val currentResultStr = if (connectedData.currentResult > 0)
                connectedData.currentResult.decimal() + "/"
            else
                ""

            var quantitativeTargetUnitStr = itemView.context.getString(R.string.units)
            var singularUnitStr = itemView.context.getString(R.string.unit)
            val quantitativeTarget = connectedData.quantitativeTarget

            // Picks the unit word from the target size. Above 1.0 it uses unitObject's name, or
            // the plural units string when there is none. Exactly 0.0 uses no unit. Anything else,
            // such as 1.0 or 0.5, uses unitObject's name or the singular unit string.
            if (quantitativeTarget > 1.0) {
                quantitativeTargetUnitStr = connectedData.unitObject?.name ?: quantitativeTargetUnitStr
            } else {
                quantitativeTargetUnitStr = when (quantitativeTarget) {
                    0.0 -> ""
                    else -> connectedData.unitObject?.name ?: singularUnitStr
                }
            }

            tvTargetValue.text =
                "${currentResultStr}${quantitativeTarget.decimal()} ${quantitativeTargetUnitStr}"
            tvTargetDate.text = (connectedData.achieveDate?.toStringFormat("MMM d, yyyy") ?: "")


            // A zero target hides both the value and its icon. The details container then stays
            // visible only if the achieve-date text set just above is not empty.
            tvNote.isVisible = !connectedData.note.isNullOrEmpty()
            tvTargetValue.isVisible = quantitativeTarget != 0.0
            targetValueIV.isVisible = quantitativeTarget != 0.0
            detailsMilestoneContainer.isVisible = if (quantitativeTarget == 0.0) {
                !tvTargetDate.text.isNullOrEmpty()
            } else
                true

            val isCompleted: Boolean = connectedData.status == "Completed"

            setBackground(
                itemView.context,
                isCompleted,
                border,
                childCardView,
                outlineProvider,
                defaultOutlineProvider
            )

            // Completed milestones draw all four texts in the muted bali_hai color and other
            // milestones in darkGreyColor. Both branches set the color because holders are reused.
            val color: Int = if (isCompleted)
                ContextCompat.getColor(
                    itemView.context,
                    R.color.bali_hai
                )
            else
                ContextCompat.getColor(
                    itemView.context,
                    R.color.darkGreyColor
                )

            tvTitle.setTextColor(
                color
            )
            tvNote.setTextColor(
                color
            )
            tvTargetDate.setTextColor(
                color
            )
            tvTargetValue.setTextColor(
                color
            )
            // The value is cast to DataModel for the more-button click, so a Goal must be a
            // DataModel or this cast throws.
            setListener(goalPlanMoreIV, value as DataModel)
            setProgressBar(itemView.context,connectedData)
            // Coach marks are registered only by the row at position 0, and only for controls that
            // are visible. This holder never changes ivIcon's visibility, so a read-only first
            // milestone registers the check mark but not the hidden more button.
            if(position == 0 ){
                if(goalPlanMoreIV.visibility==View.VISIBLE)
                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            goalPlanMoreIV,
                            itemView.context.getString(R.string.add_activities),
                            getViewPosition("GPF_RV_ITEM_BURGER"),
                            Page.PageNames.GoalPlanFragment
                        )
                    )
                if(ivIcon.visibility==View.VISIBLE)
                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            ivIcon,
                            itemView.context.getString(R.string.check_to_complete),
                            getViewPosition("GPF_RV_ITEM_CHECK_COMPLETE"),
                            Page.PageNames.GoalPlanFragment
                        )
                    )
            }
        }

        /**
         * Progress is truncated to an Int, so 45.9 shows as 45. "Completed" hides the bar and "On
         * Hold" always shows it in gray. Any other status shows the bar only when progress is
         * above 0, colored by the days left before the achieve date.
         */
        private fun setProgressBar(context: Context, connectedData: Goal) {
            val progress = connectedData.progress.toInt()
            progressBar.progress = progress
            if (connectedData.status == "Completed") {
                progressBar.visibility = View.GONE
            } else if(connectedData.status == "On Hold") {
                    progressBar.visibility = View.VISIBLE
                   progressBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_bar_background_gray)
            } else {

                    progressBar.visibility = if (progress > 0) View.VISIBLE else View.GONE

                    // An overdue value such as -3 picks red. Values from 0 to 30, such as 12 days,
                    // pick orange, and 31 or more pick blue.
                    val daysRemaining = connectedData.daysBeforeAchieveDate()
                    when {
                        daysRemaining < 0 -> {
                            progressBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_bar_background_red)
                        }
                        daysRemaining <= 30 -> {
                            progressBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_bar_background_orange)
                        }
                        else -> {
                            progressBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_bar_background_blue)
                        }
                    }
                }

        }

        /**
         * The expansion state lives on the Goal's showDetailedView flag, so it follows the item
         * when holders are reused. At bind time updateExpanded gets the stored state. A tap flips
         * the flag and calls setExpanded, unless isAnimating shows that an expansion is still
         * running.
         */
        private fun childTaskAnim(connectedData: Goal) {
            childCardView.updateExpanded(
                connectedData.showDetailedView,
                R.id.details_milestone_container
            )
            itemView.setOnClickListener {
                if(!isAnimating) {
                    connectedData.showDetailedView = !connectedData.showDetailedView
                    childCardView.setExpanded(connectedData.showDetailedView,
                        R.id.main_milestone_container,
                        R.id.details_milestone_container) { isAnimating = it }
                }
            }
        }
    }

    /**
     * Row for a Task under a milestone: access badge, date text, time, duration, priority icon,
     * tags, a nested sub-task or sub-routine list and an optional target strip. Strike-through,
     * tints and margins are set on every bind because holders are reused.
     */
    inner class ViewHolderMilestoneChildTask(binding: ListItemGoalPlanChildTaskBinding) :
        GoalPlanViewHolder(binding.root) {
        private val btColorCoding = binding.btColorCoding
        private val ivIcon = binding.ivIcon
        val tvTitle = binding.tvTitle
        private val tvRepetition = binding.tvRepetition
        private val goalPlanChildTaskSubTasks = binding.goalPlanChildTaskSubTasks
        private val activityDate = binding.activityDate
        private val activityTime = binding.activityTime
        private val activityDuration = binding.activityDuration
        private val activityChildStatus = binding.activityChildStatusTv
        private val activityDateIcon = binding.activityDateIcon
        private val goalPlanChildMoreIV = binding.goalPlanChildMoreIv
        private val childTaskHoursIV = binding.childTaskHoursIv
        private val childTaskTimeIV = binding.childTaskTimeIv
        private val durationContainer = binding.durationContainer
        private val timeContainer = binding.timeContainer
        private val chipTag = binding.chgTag
        private val activityChildContainer = binding.activityChildContainer
        private val activityMoreContainer = binding.activityMoreContainer
        private val childCardView: MaterialCardView = binding.childCardView
        private val goalPlanTaskChildSubTaskRV = binding.goalPlanTaskChildSubTaskRV
        private val goalPlanTaskSubRoutines = binding.goalPlanTaskChildSubroutineRV

        private val goalActivityTargetContainer = binding.goalActivityTargetContainer
        private val statesTarget = binding.targetProgressView
        private val targetValue = binding.targetValue
        private val border: View = binding.borderGoalPlanChildTask

        private var defaultOutlineProvider: ViewOutlineProvider =
            childCardView.outlineProvider

        private var outlineProvider: ViewOutlineProvider =
            CardViewOutlineProvider(childCardView.radius)

        /**
         * setTarget runs here and again after every expand toggle, because the strip's background
         * shape depends on showDetailedView.
         */
        override fun onBind(position: Int, value: Any?) {
            val connectedData = value as Task
            bindTaskColorCoding(connectedData)
            tvTitle.text = connectedData.name
            ivIcon.visibility = View.VISIBLE
            goalPlanChildMoreIV.visibility = View.VISIBLE
            activityChildContainer.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    android.R.color.transparent
                )
            )
            setTarget(connectedData)
            // Picks the access badge, and the first check that matches wins: read-only, then an
            // owner of a task shared with me, then collaborator, then shared by me. Read-only rows
            // also lose the more button and the check icon and get the red-only background.
            if (connectedData.isReadOnly) {
                activityChildStatus.text =
                    itemView.context.getString(R.string.shared)
                activityChildStatus.visibility = View.VISIBLE
                goalPlanChildMoreIV.visibility = View.GONE
                ivIcon.visibility = View.GONE
                activityChildStatus.backgroundTintList =
                    ContextCompat.getColorStateList(itemView.context, R.color.mystic)
                activityChildContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.red_only_item_background_color
                    )
                )

            } else
                if (connectedData.isOwner && connectedData.isSharedWithMe) {
                    activityChildStatus.text =
                        itemView.context.getString(R.string.assigned)
                    activityChildStatus.visibility = View.VISIBLE
                    activityChildStatus.backgroundTintList =
                        ContextCompat.getColorStateList(itemView.context, R.color.scotch_mist)
                } else
                    if (connectedData.isCollaborator) {
                        activityChildStatus.text =
                            itemView.context.getString(R.string.collaborating)
                        activityChildStatus.visibility = View.VISIBLE
                        activityChildStatus.backgroundTintList =
                            ContextCompat.getColorStateList(itemView.context, R.color.mabel)
                    } else
                        if (connectedData.isSharedByMe) {
                            activityChildStatus.text =
                                itemView.context.getString(R.string.owner)
                            activityChildStatus.visibility = View.VISIBLE
                            activityChildStatus.backgroundTintList =
                                ContextCompat.getColorStateList(itemView.context, R.color.mabel)
                        } else {
                            activityChildStatus.visibility = View.GONE
                            goalPlanChildMoreIV.visibility = View.VISIBLE
                        }

            // The check icon hands the Task itself to switchListener, not a copy or an id.
            ivIcon.setOnClickListener {
                switchListener.invoke(value)
            }
            // The task's notes fill the repetition text slot. Null or empty notes hide it.
            tvRepetition.isVisible = !connectedData.notes.isNullOrEmpty()
            tvRepetition.text = connectedData.notes
            activityDate.text = getTaskRepetitionDateText(itemView.context, connectedData)
            // The time row shows when a time is set or the task is all-day. An all-day task shows
            // the literal "All Day" in place of any time.
            if ((!connectedData.safeTime.isNullOrEmpty() || connectedData.isAllDayActivity == true)) {
                durationContainer.visibility = View.VISIBLE
                timeContainer.visibility = View.VISIBLE
                var timeString = connectedData.safeTime?.toTime()?.toDisplayTimeString(itemView.context)
                if (connectedData.isAllDayActivity == true)
                    timeString = "All Day"
                activityTime.text = timeString
                childTaskTimeIV.visibility = View.VISIBLE
            } else {
                childTaskTimeIV.visibility = View.INVISIBLE
                activityTime.text = ""
            }

            // The duration spannable from getDuration is colored bali_hai for completed or on-hold
            // tasks and rv_item_date_text_color otherwise. Two more setTextAppearance calls then
            // apply the semi-bold font with digit = true and the regular font with digit = false.
            if (connectedData.duration > 0) {
                childTaskHoursIV.visibility = View.VISIBLE
                val spannableDurationString = connectedData.getDuration()
                val spannableDurationKey = if (connectedData.status ==
                    "Completed" || connectedData.isOnHold
                ) {
                    spannableDurationString.setTextAppearance(
                        integer = ContextCompat.getColor(
                            itemView.context,
                            R.color.bali_hai
                        )
                    )
                } else {
                    spannableDurationString.setTextAppearance(
                        integer = ContextCompat.getColor(
                            itemView.context,
                            R.color.rv_item_date_text_color
                        )
                    )
                }.setTextAppearance(
                    ResourcesCompat.getFont(itemView.context, R.font.sf_pro_text_semi_bold),
                    digit = true
                )
                spannableDurationKey.setTextAppearance(
                    ResourcesCompat.getFont(
                        itemView.context,
                        R.font.sf_pro_text_regular
                    ),
                    digit = false
                )
                activityDuration.text = spannableDurationKey
            } else {
                childTaskHoursIV.visibility = View.INVISIBLE
                activityDuration.text = ""
            }

            when (connectedData.priorityLevel) {
                PriorityType.Highest -> {
                    activityDateIcon.setImageResource(R.drawable.ic_highest)
                }
                PriorityType.High -> {
                    activityDateIcon.setImageResource(R.drawable.ic_high)
                }
                else -> {
                    if (connectedData.isRecurring) {
                        activityDateIcon.setImageResource(
                            when (ApplicationUtil.flavor) {
                                "SuccessWizard" -> {
                                    R.drawable.ic_habit_one_time_gray
                                }
                                else -> {
                                    R.drawable.ic_recurring_gray
                                }
                            }
                        )
                    } else
                        activityDateIcon.setImageResource(R.drawable.ic_todo_completed)
                }
            }
            // Chooses the date icon. A recurring task that is completed or on hold gets the gray
            // habit icon for Habit tasks and the gray recurring icon otherwise. An active
            // recurring task gets the priority icon for Highest or High, or else the same gray
            // icons. For a one-off task completion wins over priority, so a completed High task
            // shows ic_todo_completed.
            val drawableId: Int = when {
                connectedData.isRecurring -> {
                    when {
                        (connectedData.isCompleted || connectedData.isOnHold) -> {
                            when (connectedData.activityType) {
                                ActivityType.Habit -> {
                                    R.drawable.ic_habit_one_time_gray
                                }
                                else -> {
                                    R.drawable.ic_recurring_gray
                                }
                            }
                        }
                        else -> {
                            when {
                                (connectedData.priorityLevel == PriorityType.Highest) -> {
                                    R.drawable.ic_highest
                                }
                                (connectedData.priorityLevel == PriorityType.High) -> {
                                    R.drawable.ic_high
                                }
                                else -> {
                                    when (connectedData.activityType) {
                                        ActivityType.Habit -> {
                                            R.drawable.ic_habit_one_time_gray
                                        }
                                        else -> {
                                            R.drawable.ic_recurring_gray
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {
                    when {
                        connectedData.isCompleted -> {
                            R.drawable.ic_todo_completed
                        }
                        (connectedData.priorityLevel == PriorityType.Highest) -> {
                            R.drawable.ic_highest
                        }
                        (connectedData.priorityLevel == PriorityType.High) -> {
                            R.drawable.ic_high
                        }
                        else -> {
                            R.drawable.ic_todo_completed
                        }
                    }
                }
            }
            activityDateIcon.setImageResource(drawableId)
            childTaskAnim(connectedData)
            // Recurring tasks keep darkGreyColor even when completed. Only one-off tasks that are
            // completed or on hold turn text_light.
            val color: Int
            if (connectedData.isRecurring) {
                color = ContextCompat.getColor(
                    itemView.context,
                    R.color.darkGreyColor
                )
            } else
                if (connectedData.isCompleted || connectedData.isOnHold) {
                    color = ContextCompat.getColor(
                        itemView.context,
                        R.color.text_light
                    )
                } else {
                    color = ContextCompat.getColor(
                        itemView.context,
                        R.color.darkGreyColor
                    )
                }
            tvTitle.setTextColor(
                color
            )
            tvRepetition.setTextColor(
                color
            )
            activityDate.setTextColor(
                color
            )
            activityTime.setTextColor(
                color
            )
            activityDuration.setTextColor(
                color
            )
            // The check icon is hidden for recurring and read-only children. Recurring children are
            // always drawn in the not-completed style below, whatever their status.
            ivIcon.isVisible = !connectedData.isRecurring && !connectedData.isReadOnly
            // Recurring tasks always get the unchecked style. One-off tasks are checked only when
            // status is exactly "Completed", while the card background at the end follows
            // isCompleted. Both helpers set isChanging, which the tag chips below read, so they
            // must run before createTextView.
            val layoutParams = activityMoreContainer.layoutParams as LinearLayout.LayoutParams
            if (connectedData.isRecurring) {
                childIsUnChanged(
                    itemView.context,
                    connectedData,
                    layoutParams
                )
            } else
                if (connectedData.status == "Completed") {
                    childIsChecked(
                        itemView.context,
                        connectedData,
                        layoutParams
                    )
                } else {
                    childIsUnChanged(
                        itemView.context,
                        connectedData,
                        layoutParams
                    )
                }


            // An empty string hides the tag group. A null value still shows the group, but with no
            // chips, since createTextView adds nothing for null parts. Old chips are removed first
            // because the holder may have shown another task.
            if (connectedData.tagsDisplayValue != "") {
                chipTag.visibility = View.VISIBLE
                val tags = connectedData.tagsDisplayValue?.split(",")
                if (chipTag.childCount > 0)
                    chipTag.removeAllViews()
                createTextView(itemView.context, tags, chipTag)
            } else {
                chipTag.removeAllViews()
                chipTag.visibility = View.GONE
            }
            setListener(goalPlanChildMoreIV, value as DataModel)
            // A daily routine shows its sub-routines and hides the sub-task list; other tasks do
            // the reverse. Each nested RecyclerView gets its adapter once per holder, and later
            // binds reuse that adapter and push in the new task's list.
            if (connectedData.isDailyRoutine) {
                goalPlanChildTaskSubTasks.isVisible = !connectedData.subRoutines.isNullOrEmpty()
                goalPlanChildTaskSubTasks.text = "${connectedData.subRoutines.size} ${
                    itemView.context.getString(
                        R.string.sub_routines_lowercase
                    )
                }"
                goalPlanTaskChildSubTaskRV.visibility = View.GONE
                goalPlanTaskSubRoutines.visibility = View.VISIBLE

                if (goalPlanTaskSubRoutines.adapter == null) {
                    val layoutManager =
                        LinearLayoutManager(
                            itemView.context,
                            LinearLayoutManager.VERTICAL,
                            false
                        )
                    val subRoutinesAdapter = SubRoutinesAdapter(null, false)
                    goalPlanTaskSubRoutines.layoutManager = layoutManager
                    goalPlanTaskSubRoutines.isNestedScrollingEnabled = false
                    subRoutinesAdapter.setData(connectedData.subRoutines, connectedData)
                    goalPlanTaskSubRoutines.adapter = subRoutinesAdapter

                } else {
                    (goalPlanTaskSubRoutines.adapter as? SubRoutinesAdapter)?.apply {
                        setData(connectedData.subRoutines, connectedData)
                        this.notifyDataSetChanged()
                    }
                }
            } else {
                goalPlanChildTaskSubTasks.isVisible = !connectedData.subTasksList.isNullOrEmpty()
                // Recurring tasks show only the total. Other tasks count a sub-task as done if its
                // status is "Completed", its parentOccurrence is completed, or the parent task is
                // completed. So 5 sub-tasks with 2 completed read "2/5", and "5/5" once the task
                // itself is completed.
                goalPlanChildTaskSubTasks.text = if (connectedData.isRecurring) {
                    "${connectedData.subTasksList.size} ".plus(itemView.context.getString(R.string.sub_tasks))
                } else
                    "${connectedData.subTasksList.filter {
                        return@filter ((it.status == "Completed") || (it.parentOccurrence?.isCompleted == true) || (connectedData.isCompleted))
                    }.size}/" + connectedData.subTasksList.size.toString() + " " + itemView.context.getString(
                        R.string.sub_tasks
                    ) + " " + itemView.context.getString(R.string.done)
                goalPlanTaskChildSubTaskRV.visibility = View.VISIBLE
                goalPlanTaskSubRoutines.visibility = View.GONE

                if (goalPlanTaskChildSubTaskRV.adapter == null) {
                    val layoutManager =
                        LinearLayoutManager(
                            itemView.context,
                            LinearLayoutManager.VERTICAL,
                            false
                        )
                    // listener is read only here, when the nested adapter is first created. Later
                    // calls to setListener don't reach adapters that already exist.
                    val subTaskAdapter =
                        SubTaskAdapter(listener)
                    goalPlanTaskChildSubTaskRV.layoutManager = layoutManager
                    goalPlanTaskChildSubTaskRV.isNestedScrollingEnabled = false
                    subTaskAdapter.setData(connectedData.subTasksList, connectedData)
                    subTaskAdapter.setTitleTextColor(R.color.text_light)
                    goalPlanTaskChildSubTaskRV.adapter = subTaskAdapter

                } else {
                    (goalPlanTaskChildSubTaskRV.adapter as? SubTaskAdapter)?.apply {
                        setData(connectedData.subTasksList, connectedData)
                        this.notifyDataSetChanged()
                    }
                }
            }
            // Runs last, so its elevation replaces the 0 or 6 that the checked or unchecked helper
            // set above. The card look follows isCompleted and the task's pickedColor.
            setBackground(
                itemView.context,
                connectedData.isCompleted,
                border,
                childCardView,
                outlineProvider,
                defaultOutlineProvider,
                connectedData.pickedColor
            )
        }

        /**
         * Only the GoalsWizard flavor updates the color dot: a picked color of "4" fills it with
         * colors[3], and no color hides it. In other flavors the dot keeps whatever visibility the
         * layout or an earlier bind gave it.
         */
        private fun bindTaskColorCoding(connectedData: Task) {
            if (ApplicationUtil.flavor == "GoalsWizard") {
                if (connectedData.pickedColor != null && connectedData.pickedColor?.isNotEmpty() == true) {
                    btColorCoding.visibility = View.VISIBLE
                    val colorToFill = colors[connectedData.pickedColor!!.toInt() - 1]
                    btColorCoding.background.setColorFilter(colorToFill, PorterDuff.Mode.SRC_IN)
                } else {
                    btColorCoding.visibility = View.GONE
                }
            }
        }

        /**
         * Applies the completed look: strike-through title, checked icon, flat card, isChanging
         * set to true for the chips, the completed bottom background and a bali_hai icon tint. The
         * top margin is 0 when the target strip shows and 6 px otherwise.
         */
        private fun childIsChecked(
            context: Context,
            connectedData: Task,
            layoutParams: LinearLayout.LayoutParams
        ) {
            run {
                tvTitle.paintFlags = tvTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                ivIcon.isChecked = true
                childCardView.cardElevation = 0F
                isChanging = true
                // setMargins changes the params object taken from activityMoreContainer. Assigning
                // it back on the next line makes the view lay out again with the new margins.
                layoutParams.setMargins(6, if (!showTarget(connectedData)) 6 else 0, 6, 6)
                activityMoreContainer.layoutParams = layoutParams
                activityChildContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        android.R.color.transparent
                    )
                )
                activityMoreContainer.background =
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.today_completed_item_background_corners_bottom
                    )
                ivIcon.buttonTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.bali_hai))
            }
        }

        /**
         * Applies the active look: removes strike-through, unchecks the icon, sets elevation to 6
         * and resets isChanging. It then tints the check, hours and time icons by priority:
         * lochmara for High, orange for Highest and bali_hai for all others.
         */
        private fun childIsUnChanged(
            context: Context,
            connectedData: Task,
            layoutParams: LinearLayout.LayoutParams
        ) {
            run {
                tvTitle.paintFlags = tvTitle.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                ivIcon.isChecked = false
                childCardView.cardElevation = 6F
                isChanging = false
                activityMoreContainer.layoutParams = layoutParams
                layoutParams.setMargins(
                    0,
                    if (!showTarget(connectedData)) 6 else 0,
                    0,
                    0
                )
                when (connectedData.priorityLevel) {
                    PriorityType.High -> {
                        ivIcon.buttonTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    R.color.lochmara
                                )
                            )
                        childTaskHoursIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.lochmara
                            ), PorterDuff.Mode.SRC_IN
                        )
                        childTaskTimeIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.lochmara
                            ), PorterDuff.Mode.SRC_IN
                        )

                        // In the SuccessWizard flavor a picked color replaces the priority
                        // background with the normal one, tinted from colors. Otherwise High gets
                        // its own high-priority background.
                        if (connectedData.pickedColor != null && connectedData.pickedColor?.isNotEmpty() == true && ApplicationUtil.flavor == "SuccessWizard") {
                            activityMoreContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_sw)
                            activityMoreContainer.background.setColorFilter(
                                colors[connectedData.pickedColor!!.toInt() - 1],
                                PorterDuff.Mode.SRC_IN
                            )
                        } else
                            activityMoreContainer.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.today_item_high_priority_background_corners_bottom
                                )
                    }
                    PriorityType.Highest -> {
                        ivIcon.buttonTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    R.color.orange
                                )
                            )
                        childTaskHoursIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.orange
                            ), PorterDuff.Mode.SRC_IN
                        )
                        childTaskTimeIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.orange
                            ), PorterDuff.Mode.SRC_IN
                        )
                        if(connectedData.pickedColor!=null&& connectedData.pickedColor?.isNotEmpty() == true && ApplicationUtil.flavor == "SuccessWizard") {
                            activityMoreContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_sw)
                            activityMoreContainer.background.setColorFilter(colors[connectedData.pickedColor!!.toInt() - 1],PorterDuff.Mode.SRC_IN)
                        }
                        else
                            activityMoreContainer.background =
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.today_item_highest_priority_background_corners_bottom
                            )
                    }
                    else -> {
                        ivIcon.buttonTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    R.color.bali_hai
                                )
                            )
                        childTaskHoursIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.bali_hai
                            ), PorterDuff.Mode.SRC_IN
                        )
                        childTaskTimeIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.bali_hai
                            ), PorterDuff.Mode.SRC_IN
                        )
                        // Normal priority chooses its bottom background by flavor. In
                        // SuccessWizard the picked color, when one is set, then tints that
                        // drawable.
                        activityMoreContainer.background = ContextCompat.getDrawable(
                            context,
                            when (ApplicationUtil.flavor) {
                                "SuccessWizard" -> R.drawable.today_item_normal_priority_background_corners_bottom_sw
                                "GoalsWizard" -> R.drawable.today_item_normal_priority_background_corners_bottom_gw
                                else -> R.drawable.today_item_normal_priority_background_corners_bottom_pw
                            }
                        )
                        if (connectedData.pickedColor != null && connectedData.pickedColor?.isNotEmpty() == true && ApplicationUtil.flavor == "SuccessWizard")
                            activityMoreContainer.background.setColorFilter(
                                colors[connectedData.pickedColor!!.toInt() - 1],
                                PorterDuff.Mode.SRC_IN
                            )
                        isChanging = false
                    }
                }
            }
        }

        /**
         * Four sections expand together: repetition text, sub-task list, details and tags. Each
         * tap flips showDetailedView on the Task once, runs setExpanded for every section with the
         * same flag, then re-runs setTarget so the strip's corner shape matches the new state.
         */
        private fun childTaskAnim(connectedData: Task) {
            run {
                childCardView.updateExpanded(
                    connectedData.showDetailedView,
                    R.id.tv_repetition_container
                )
                childCardView.updateExpanded(
                    connectedData.showDetailedView,
                    R.id.goal_plan_task_child_sub_task_rv_container
                )
                childCardView.updateExpanded(
                    connectedData.showDetailedView,
                    R.id.details_child_container
                )
                childCardView.updateExpanded(
                    connectedData.showDetailedView,
                    R.id.chg_tag_container
                )
                itemView.setOnClickListener {
                    // An expansion still running on any row blocks this tap, since all four
                    // callbacks write the shared isAnimating flag.
                    if (!isAnimating) {
                        connectedData.showDetailedView = !connectedData.showDetailedView
                        childCardView.setExpanded(
                            connectedData.showDetailedView,
                            R.id.main_child_container,
                            R.id.tv_repetition_container) { isAnimating = it }
                        childCardView.setExpanded(
                            connectedData.showDetailedView,
                            R.id.main_child_container,
                            R.id.goal_plan_task_child_sub_task_rv_container) { isAnimating = it }
                        childCardView.setExpanded(
                            connectedData.showDetailedView,
                            R.id.main_child_container,
                            R.id.details_child_container) { isAnimating = it }
                        childCardView.setExpanded(
                            connectedData.showDetailedView,
                            R.id.main_child_container,
                            R.id.chg_tag_container) { isAnimating = it }
                        setTarget(connectedData)
                    }
                }
            }
        }


        /**
         * Formats the numeric target followed by unitName. Above 10 the number is truncated, so
         * 12.7 shows as 12. At or below 10 whole values drop their decimals, so 5.0 shows as 5,
         * and fractions such as 2.5 go through decimalTrackHabit. A null numericalTarget counts as
         * 0.0. Here the click listener is attached only while the strip is visible.
         */
        private fun setTarget(connectedData: Task) {
            // A collapsed card uses the shape with rounded bottom corners; an expanded one uses
            // the shape with no radius.
            statesTarget.background = ContextCompat.getDrawable(
                itemView.context,
                if (!connectedData.showDetailedView) R.drawable.target_view_background_shape_corner_bottom
                else R.drawable.target_view_background_shape_no_radius
            )
            val showTarget = showTarget(connectedData)
            goalActivityTargetContainer.isVisible = showTarget
            if (showTarget) {
                val targetValueNumber = connectedData.numericalTarget ?: 0.0
                val targetValueString = if (targetValueNumber > 10.0) {
                    "${targetValueNumber.toLong()} ${connectedData.unitName}"
                } else {
                    val intString = if (targetValueNumber % 1 == 0.0) {
                        targetValueNumber.toInt().toString()
                    } else {
                        targetValueNumber.decimalTrackHabit()
                    }
                    "$intString ${connectedData.unitName}"
                }
                targetValue.text = targetValueString
                goalActivityTargetContainer.setOnClickListener {
                    goalPlanClickListener?.targetContainerClick(connectedData)
                }
            }
        }
    }

    /**
     * Row for a task directly under the goal. It mirrors the child-task row with these
     * differences: the date icon also marks missed and upcoming to-dos, the checked style follows
     * isCompleted, and the bottom background is set again by flavor after the checked or unchecked
     * helper has run.
     */
    inner class ViewHolderTask(binding: ListItemGoalPlanTaskBinding) :
        GoalPlanViewHolder(binding.root) {
        private val btColorCoding = binding.btColorCoding
        private val ivIcon = binding.goalPlanTaskCheckCb
        private val tvTitle = binding.goalPlanTaskTitleTv
        private val tvRepetition = binding.goalPlanTaskNoteTv
        private val goalPlanTaskSubTasks = binding.goalPlanTaskSubTasks
        private val activityDate = binding.activityTaskDate
        private val activityTime = binding.activityTaskTime
        private val activityDuration = binding.activityTaskDuration
        private val activityDateIcon = binding.activityTaskDateIcon
        private val goalPlanChildMoreIV = binding.goalPlanTaskMoreIv
        private val goalTaskStatusTV = binding.goalPlanTaskStatusTv
        private val goalPlanTaskHoursIV = binding.activityTaskHoursIcon
        private val goalPlanTaskTimeIV = binding.activityTaskTimeIcon
        private val durationContainer = binding.durationTaskContainer
        private val timeContainer = binding.timeTaskContainer
        private val chipTag = binding.chgTag
        private val activityChildContainer = binding.activityTaskContainer
        private val goalPlanTaskChildSubTaskRV = binding.goalPlanTaskChildSubTaskRV
        private val goalPlanTaskSubRoutines = binding.goalPlanTaskChildSubroutineRV
        private val activityMoreContainer = binding.activityMoreContainer
        private val childCardView: MaterialCardView = binding.taskCardView

        private val goalActivityTargetContainer = binding.goalActivityTargetContainer
        private val statesTarget = binding.targetProgressView
        private val targetValue = binding.targetValue
        private val border: View = binding.borderGoalPlanTask

        private var defaultOutlineProvider: ViewOutlineProvider =
            childCardView.outlineProvider

        private var outlineProvider: ViewOutlineProvider =
            CardViewOutlineProvider(childCardView.radius)

        override fun onBind(position: Int, value: Any?) {
            val connectedData = value as Task
            bindTaskColorCoding(connectedData)
            tvTitle.text = connectedData.name
            ivIcon.visibility = View.VISIBLE
            setTarget(connectedData)
            goalPlanChildMoreIV.visibility = View.VISIBLE
            activityChildContainer.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    android.R.color.transparent
                )
            )

            if (connectedData.isReadOnly) {
                goalTaskStatusTV.text =
                    itemView.context.getString(R.string.shared)
                goalTaskStatusTV.visibility = View.VISIBLE
                goalPlanChildMoreIV.visibility = View.GONE
                ivIcon.visibility = View.GONE
                goalTaskStatusTV.backgroundTintList =
                    ContextCompat.getColorStateList(itemView.context, R.color.mystic)
                activityChildContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.red_only_item_background_color
                    )
                )

            } else
                if (connectedData.isOwner && connectedData.isSharedWithMe) {
                    goalTaskStatusTV.text =
                        itemView.context.getString(R.string.assigned)
                    goalTaskStatusTV.visibility = View.VISIBLE
                    goalTaskStatusTV.backgroundTintList =
                        ContextCompat.getColorStateList(itemView.context, R.color.scotch_mist)
                } else
                    if (connectedData.isCollaborator) {
                        goalTaskStatusTV.text =
                            itemView.context.getString(R.string.collaborating)
                        goalTaskStatusTV.visibility = View.VISIBLE
                        goalTaskStatusTV.backgroundTintList =
                            ContextCompat.getColorStateList(itemView.context, R.color.mabel)
                    } else
                        if (connectedData.isSharedByMe) {
                            goalTaskStatusTV.text =
                                itemView.context.getString(R.string.owner)
                            goalTaskStatusTV.visibility = View.VISIBLE
                            goalTaskStatusTV.backgroundTintList =
                                ContextCompat.getColorStateList(itemView.context, R.color.mabel)
                        } else {
                            goalTaskStatusTV.visibility = View.GONE
                            goalPlanChildMoreIV.visibility = View.VISIBLE
                        }

            ivIcon.setOnClickListener {
                switchListener.invoke(value)
            }
            // Recurring tasks hide the check icon here, after the access branch above may have
            // shown it. Read-only tasks were already hidden there.
            if (connectedData.isRecurring) {
                ivIcon.visibility = View.GONE
            }
            tvRepetition.isVisible = !connectedData.notes.isNullOrEmpty()
            tvRepetition.text = connectedData.notes
            activityDate.text = getTaskRepetitionDateText(itemView.context, connectedData)
            // Only an empty-string time on a task that isn't all-day clears the time. A null
            // safeTime takes the else branch: the chain yields null, so the text is empty while
            // the time icon is shown.
            if ((connectedData.safeTime == "" && connectedData.isAllDayActivity != true)) {
                activityTime.text = ""
                goalPlanTaskTimeIV.visibility = View.INVISIBLE
            } else {
                durationContainer.visibility = View.VISIBLE
                timeContainer.visibility = View.VISIBLE
                var timeString = connectedData.safeTime?.toTime()?.toDisplayTimeString(itemView.context)
                if (connectedData.isAllDayActivity == true)
                    timeString = "All Day"
                activityTime.text = timeString
                goalPlanTaskTimeIV.visibility = View.VISIBLE
            }

            if (connectedData.duration > 0) {
                val spannableDurationString = connectedData.getDuration()
                val spannableDurationKey = if (connectedData.status ==
                    "Completed" || connectedData.isOnHold
                ) {
                    spannableDurationString.setTextAppearance(
                        integer = ContextCompat.getColor(
                            itemView.context,
                            R.color.bali_hai
                        )
                    )
                } else {
                    spannableDurationString.setTextAppearance(
                        integer = ContextCompat.getColor(
                            itemView.context,
                            R.color.rv_item_date_text_color
                        )
                    )
                }.setTextAppearance(
                    ResourcesCompat.getFont(itemView.context, R.font.sf_pro_text_semi_bold),
                    digit = true
                )
                spannableDurationKey.setTextAppearance(
                    ResourcesCompat.getFont(
                        itemView.context,
                        R.font.sf_pro_text_regular
                    ),
                    digit = false
                )
                activityDuration.text = spannableDurationKey
                goalPlanTaskHoursIV.visibility = View.VISIBLE
            } else {
                goalPlanTaskHoursIV.visibility = View.INVISIBLE
                activityDuration.text = ""
            }

            childTaskAnim(connectedData)
            val drawableId: Int
            if (connectedData.isRecurring) {
                drawableId = when {
                    (connectedData.isCompleted || connectedData.isOnHold) -> {
                        when (connectedData.activityType) {
                            ActivityType.Habit -> {
                                R.drawable.ic_habit_one_time_gray
                            }
                            else -> {
                                R.drawable.ic_recurring_gray
                            }
                        }
                    }
                    else -> {
                        when {
                            (connectedData.priorityLevel == PriorityType.Highest) -> {
                                R.drawable.ic_highest
                            }
                            (connectedData.priorityLevel == PriorityType.High) -> {
                                R.drawable.ic_high
                            }
                            else -> {
                                when (connectedData.activityType) {
                                    ActivityType.Habit -> {
                                        R.drawable.ic_habit_one_time_gray
                                    }
                                    else -> {
                                        R.drawable.ic_recurring_gray
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Covers one-off to-dos that are neither completed nor High or Highest. Missed
                // ones show red and undated ones blue. A dated one shows blue when its date is
                // after midnight today, such as later today or tomorrow, and the completed icon
                // for earlier dates such as yesterday.
                when {
                    connectedData.isCompleted -> {
                        drawableId = R.drawable.ic_todo_completed
                    }
                    (connectedData.priorityLevel == PriorityType.Highest) -> {
                        drawableId = R.drawable.ic_highest
                    }
                    (connectedData.priorityLevel == PriorityType.High) -> {
                        drawableId = R.drawable.ic_high
                    }
                    else -> {
                        drawableId = if (connectedData.isMissedToDo) {
                            R.drawable.ic_todo_red
                        } else {
                            if (connectedData.date == null) {
                                R.drawable.ic_todo_blue
                            } else {
                                val isToday =
                                    connectedData.date?.after(
                                        removeTime(Date())
                                    ) ?: return
                                if (!isToday)
                                    R.drawable.ic_todo_completed
                                else
                                    R.drawable.ic_todo_blue
                            }
                        }
                    }
                }
            }
            activityDateIcon.setImageResource(drawableId)
            val layoutParams = activityMoreContainer.layoutParams as LinearLayout.LayoutParams
            // The checked state follows isCompleted for every task here, recurring ones included.
            // Both helpers set isChanging before the tag chips are built below.
            if (connectedData.isCompleted) {
                taskIsChecked(
                    itemView.context,
                    connectedData,
                    layoutParams
                )
            } else {
                taskIsUnChanged(
                    itemView.context,
                    connectedData,
                    layoutParams
                )
            }


            if (connectedData.tagsDisplayValue != "") {
                chipTag.visibility = View.VISIBLE
                val tags = connectedData.tagsDisplayValue?.split(",")
                if (chipTag.childCount > 0)
                    chipTag.removeAllViews()
                createTextView(itemView.context, tags, chipTag)
            } else {
                chipTag.removeAllViews()
                chipTag.visibility = View.GONE
            }
            // The more button hands the Task, cast to DataModel, to goalPlanClickListener.onClick.
            setListener(goalPlanChildMoreIV, value as DataModel)
            if (connectedData.isDailyRoutine) {
                goalPlanTaskSubTasks.isVisible = !connectedData.subRoutines.isNullOrEmpty()
                goalPlanTaskSubTasks.text = "${connectedData.subRoutines.size} ${
                    itemView.context.getString(
                        R.string.sub_routines_lowercase
                    )
                }"
                goalPlanTaskChildSubTaskRV.visibility = View.GONE
                goalPlanTaskSubRoutines.visibility = View.VISIBLE

                if (goalPlanTaskSubRoutines.adapter == null) {
                    val layoutManager =
                        LinearLayoutManager(
                            itemView.context,
                            LinearLayoutManager.VERTICAL,
                            false
                        )
                    val subRoutinesAdapter = SubRoutinesAdapter(null, false)
                    goalPlanTaskSubRoutines.layoutManager = layoutManager
                    goalPlanTaskSubRoutines.isNestedScrollingEnabled = false
                    subRoutinesAdapter.setData(connectedData.subRoutines, connectedData)
                    goalPlanTaskSubRoutines.adapter = subRoutinesAdapter

                } else {
                    (goalPlanTaskSubRoutines.adapter as? SubRoutinesAdapter)?.apply {
                        setData(connectedData.subRoutines, connectedData)
                        this.notifyDataSetChanged()
                    }
                }
            } else {
                goalPlanTaskSubTasks.isVisible = !connectedData.subTasksList.isNullOrEmpty()
                goalPlanTaskSubTasks.text = if (connectedData.isRecurring) {
                    "${connectedData.subTasksList.size} ".plus(itemView.context.getString(R.string.sub_tasks))
                } else
                    "${connectedData.subTasksList.filter {
                        return@filter ((it.status == "Completed") || (it.parentOccurrence?.isCompleted == true) || (connectedData.isCompleted))
                    }.size}/" + connectedData.subTasksList.size.toString() + " " + itemView.context.getString(
                        R.string.sub_tasks
                    ) + " " + itemView.context.getString(R.string.done)

                goalPlanTaskChildSubTaskRV.visibility = View.VISIBLE
                goalPlanTaskSubRoutines.visibility = View.GONE

                if (goalPlanTaskChildSubTaskRV.adapter == null) {
                    val layoutManager =
                        LinearLayoutManager(
                            itemView.context,
                            LinearLayoutManager.VERTICAL,
                            false
                        )
                    val subTaskAdapter =
                        SubTaskAdapter(listener)
                    goalPlanTaskChildSubTaskRV.layoutManager = layoutManager
                    goalPlanTaskChildSubTaskRV.isNestedScrollingEnabled = false
                    subTaskAdapter.setData(connectedData.subTasksList, connectedData)
                    subTaskAdapter.setTitleTextColor(R.color.text_light)
                    goalPlanTaskChildSubTaskRV.adapter = subTaskAdapter

                } else {
                    (goalPlanTaskChildSubTaskRV.adapter as? SubTaskAdapter)?.apply {
                        setData(connectedData.subTasksList, connectedData)
                        this.notifyDataSetChanged()
                    }
                }
            }


            // Completed tasks draw their texts in bali_hai and others in darkGreyColor.
            // activityTime keeps the color it already had.
            val color: Int = if (connectedData.isCompleted)
                ContextCompat.getColor(
                    itemView.context,
                    R.color.bali_hai
                )
            else
                ContextCompat.getColor(
                    itemView.context,
                    R.color.darkGreyColor
                )

            tvTitle.setTextColor(
                color
            )
            tvRepetition.setTextColor(
                color
            )
            activityDate.setTextColor(
                color
            )
            activityDuration.setTextColor(
                color
            )
            // Replaces the bottom background that the checked or unchecked helper has just set.
            // Every task row therefore ends up with the flavor's normal drawable, tinted in
            // SuccessWizard when a color is picked.
            activityMoreContainer.background = ContextCompat.getDrawable(
                itemView.context,
                when (ApplicationUtil.flavor) {
                    "SuccessWizard" -> R.drawable.today_item_normal_priority_background_corners_bottom_sw
                    "GoalsWizard" -> R.drawable.today_item_normal_priority_background_corners_bottom_gw
                    else -> R.drawable.today_item_normal_priority_background_corners_bottom_pw
                }
            )
            if (connectedData.pickedColor!=null && connectedData.pickedColor?.isNotEmpty() == true && ApplicationUtil.flavor == "SuccessWizard")
                activityMoreContainer.background.setColorFilter(colors[connectedData.pickedColor!!.toInt() - 1],PorterDuff.Mode.SRC_IN)
            // Runs last, so its elevation replaces the value set by taskIsChecked or
            // taskIsUnChanged.
            setBackground(
                itemView.context,
                connectedData.isCompleted,
                border,
                childCardView,
                outlineProvider,
                defaultOutlineProvider,
                connectedData.pickedColor
            )
        }

        private fun bindTaskColorCoding(connectedData: Task) {
            if (ApplicationUtil.flavor == "GoalsWizard") {
                if (connectedData.pickedColor != null && connectedData.pickedColor?.isNotEmpty() == true) {
                    btColorCoding.visibility = View.VISIBLE
                    val colorToFill = colors[connectedData.pickedColor!!.toInt() - 1]
                    btColorCoding.background.setColorFilter(colorToFill, PorterDuff.Mode.SRC_IN)
                } else {
                    btColorCoding.visibility = View.GONE
                }
            }
        }

        /**
         * Same completed look as the child row, plus a transparent card background and a bali_hai
         * tint on the hours and time icons.
         */
        private fun taskIsChecked(
            context: Context,
            connectedData: Task,
            layoutParams: LinearLayout.LayoutParams
        ) {
            run {
                tvTitle.paintFlags = tvTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                ivIcon.isChecked = true
                childCardView.cardElevation = 0F
                isChanging = true
                layoutParams.setMargins(6, if (!showTarget(connectedData)) 6 else 0, 6, 6)
                activityMoreContainer.layoutParams = layoutParams
                childCardView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        android.R.color.transparent
                    )
                )
                activityChildContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        android.R.color.transparent
                    )
                )
                activityMoreContainer.background =
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.today_completed_item_background_corners_bottom
                    )
                ivIcon.buttonTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.bali_hai))
                goalPlanTaskHoursIV.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.bali_hai
                    ), PorterDuff.Mode.SRC_IN
                )
                goalPlanTaskTimeIV.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.bali_hai
                    ), PorterDuff.Mode.SRC_IN
                )
            }
        }

        /**
         * Unlike the child version, normal priority uses the habit bottom background: a separate
         * drawable in ProductivityWizard, and the normal drawable tinted with the picked color in
         * SuccessWizard. isChanging is reset at the end whatever the priority.
         */
        private fun taskIsUnChanged(
            context: Context,
            connectedData: Task,
            layoutParams: LinearLayout.LayoutParams
        ) {
            run {
                tvTitle.paintFlags = tvTitle.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                ivIcon.isChecked = false
                childCardView.cardElevation = 6F
                layoutParams.setMargins(
                    0,
                    if (!showTarget(connectedData)) 6 else 0,
                    0,
                    0
                )

                activityMoreContainer.layoutParams = layoutParams
                when (connectedData.priorityLevel) {
                    PriorityType.High -> {
                        ivIcon.buttonTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    R.color.lochmara
                                )
                            )
                        goalPlanTaskHoursIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.lochmara
                            ), PorterDuff.Mode.SRC_IN
                        )
                        goalPlanTaskTimeIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.lochmara
                            ), PorterDuff.Mode.SRC_IN
                        )
                        if (connectedData.pickedColor!= null && connectedData.pickedColor?.isNotEmpty() == true && ApplicationUtil.flavor == "SuccessWizard"
                        ) {
                            activityMoreContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_sw)
                            activityMoreContainer.background.setColorFilter(
                                colors[connectedData.pickedColor!!.toInt() - 1],
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                        else
                        activityMoreContainer.background =
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.today_item_high_priority_background_corners_bottom
                            )
                    }
                    PriorityType.Highest -> {
                        ivIcon.buttonTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    R.color.orange
                                )
                            )
                        goalPlanTaskHoursIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.orange
                            ), PorterDuff.Mode.SRC_IN
                        )
                        goalPlanTaskTimeIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.orange
                            ), PorterDuff.Mode.SRC_IN
                        )
                        if(connectedData.pickedColor!=null&& connectedData.pickedColor?.isNotEmpty() == true && ApplicationUtil.flavor == "SuccessWizard") {
                            activityMoreContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_sw)
                            activityMoreContainer.background.setColorFilter(colors[connectedData.pickedColor!!.toInt() - 1],PorterDuff.Mode.SRC_IN)
                        }
                        else
                        activityMoreContainer.background =
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.today_item_highest_priority_background_corners_bottom
                            )
                    }
                    else -> {
                        ivIcon.buttonTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    R.color.bali_hai
                                )
                            )
                        goalPlanTaskHoursIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.bali_hai
                            ), PorterDuff.Mode.SRC_IN
                        )
                        goalPlanTaskTimeIV.setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.bali_hai
                            ), PorterDuff.Mode.SRC_IN
                        )
                        // ProductivityWizard is checked first, so in that flavor a picked color
                        // never tints this background.
                        if (ApplicationUtil.flavor == "ProductivityWizard")
                            activityMoreContainer.setBackgroundResource(R.drawable.habit_below_background_corners_bottom_pw)
                        else if (connectedData.pickedColor!= null && connectedData.pickedColor?.isNotEmpty() == true && ApplicationUtil.flavor == "SuccessWizard") {
                            activityMoreContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_sw)
                           activityMoreContainer.background.setColorFilter(
                           colors[connectedData.pickedColor!!.toInt() - 1],PorterDuff.Mode.SRC_IN)
                        }
                        else
                            activityMoreContainer.setBackgroundResource(R.drawable.habit_below_background_corners_bottom)
                    }
                }
                isChanging = false
            }
        }

        private fun childTaskAnim(connectedData: Task) {
            run {
                childCardView.updateExpanded(
                    connectedData.showDetailedView,
                    R.id.goal_plan_task_note_tv_container
                )
                childCardView.updateExpanded(
                    connectedData.showDetailedView,
                    R.id.goal_plan_task_child_sub_task_rv_container
                )
                childCardView.updateExpanded(
                    connectedData.showDetailedView,
                    R.id.details_task_container
                )
                childCardView.updateExpanded(
                    connectedData.showDetailedView,
                    R.id.chg_tag_container
                )
                itemView.setOnClickListener {
                    if (!isAnimating) {
                        connectedData.showDetailedView = !connectedData.showDetailedView
                        childCardView.setExpanded(
                            connectedData.showDetailedView,
                            R.id.main_task_container,
                            R.id.goal_plan_task_note_tv_container) { isAnimating = it }
                        childCardView.setExpanded(
                            connectedData.showDetailedView,
                            R.id.main_task_container,
                            R.id.goal_plan_task_child_sub_task_rv_container) { isAnimating = it }
                        childCardView.setExpanded(
                            connectedData.showDetailedView,
                            R.id.main_task_container,
                            R.id.details_task_container) { isAnimating = it }
                        childCardView.setExpanded(
                            connectedData.showDetailedView,
                            R.id.main_task_container,
                            R.id.chg_tag_container) { isAnimating = it }
                        setTarget(connectedData)
                    }
                }
            }
        }


        /**
         * Formats the target the same way as the child row. Here the click listener is attached on
         * every bind, even while the strip is hidden.
         */
        private fun setTarget(connectedData: Task) {
            statesTarget.background = ContextCompat.getDrawable(
                itemView.context,
                if (!connectedData.showDetailedView) R.drawable.target_view_background_shape_corner_bottom
                else R.drawable.target_view_background_shape_no_radius
            )
            val showTarget = showTarget(connectedData)
            goalActivityTargetContainer.isVisible = showTarget
            if (showTarget) {
                val targetValueNumber = connectedData.numericalTarget ?: 0.0
                val targetValueString = if (targetValueNumber > 10.0) {
                    "${targetValueNumber.toLong()} ${connectedData.unitName}"
                } else {
                    val intString = if (targetValueNumber % 1 == 0.0) {
                        targetValueNumber.toInt().toString()
                    } else {
                        targetValueNumber.decimalTrackHabit()
                    }
                    "$intString ${connectedData.unitName}"
                }
                targetValue.text = targetValueString
            }

            goalActivityTargetContainer.setOnClickListener {
                goalPlanClickListener?.targetContainerClick(connectedData)
            }
        }

    }
    /**
     * Journal entry row: date and time, subject, a body or a mood or life-chart list, pictures,
     * tags, voice records and an access badge. Its more button opens an edit, delete and share
     * popup that is placed above or below the button.
     */
    inner class MyPlanDiaryViewHolder(binding: ListItemDiaryDetailMyplanBinding) : GoalPlanViewHolder(binding.root) {

        private val timeTv = binding.diaryDetailTimeTv
        private val moreBtn = binding.diaryDetailMoreBtn
        private val titleTv = binding.diaryDetailTitleTv
        private val descTv = binding.diaryDetailDescTv
        private val imageRV = binding.diaryDetailsPicturesRv
        private val groupHeader = binding.groupHeader
        private val diaryItemStatus = binding.diaryStatus
        private var rvMoodMeter=binding.rvDiaryItemMoodMeter
        private val tvContainer = binding.chgTag
        private var rvVoiceRecords = binding.rvVoiceRecords



        override fun onBind(position: Int, value: Any?) {
            val connectedData = value as Diary
            // Clears all compound drawables on the time text so none are left from an earlier
            // bind.
            timeTv.setCompoundDrawables(null, null, null, null)
            // messageDate and messageTime are parsed and formatted separately, then joined with
            // three spaces.
            val date = connectedData.messageDate?.toDate()?.toStringFormat("MMM d, yyyy")
            timeTv.text = "$date   ${connectedData.messageTime?.toTime()
                ?.toDisplayTimeString(itemView.context)}"

            titleTv.text = connectedData.messageSubject
            // An emotionsMeter switches the row to the chart list, but the mood adapter is
            // attached only when the subject is exactly "My Mood". A null
            // emotionsMeterAllValueList ends onBind here, so pictures, tags, popup and voice
            // records keep their earlier values.
            if (connectedData.emotionsMeter != null) {
                rvMoodMeter.isVisible = true
                descTv.isVisible = false
                if(connectedData.messageSubject=="My Mood" && connectedData.emotionsMeter != null) {
                    rvMoodMeter.adapter = DiaryMoodMeterAdapter(connectedData.emotionsMeter?.emotionsMeterAllValueList?:return){}
                }
            }
             else if (connectedData.newLifeChart != null) {
                 rvMoodMeter.isVisible = true
                descTv.isVisible = false
                if(connectedData.messageSubject=="My Life Chart")
                    rvMoodMeter.adapter =
                        DiaryLifeChartAdapter(connectedData.newLifeChart?.lifeChartAllValueList?:return){}

            }
             else {
                 rvMoodMeter.isVisible = false
                descTv.isVisible = true
                descTv.text = connectedData.messageBody
            }


            // The pictures list is hidden when imageFile is null or empty. Otherwise a new
            // DiaryDetailsPicturesAdapter is built for the entry on every bind.
            if(connectedData.imageFile.isNullOrEmpty()) {
                imageRV.visibility = View.GONE
            } else {
                imageRV.visibility = View.VISIBLE
                imageRV.adapter =
                    DiaryDetailsPicturesAdapter(
                        connectedData
                    )
            }



            bindDiaryAccess(itemView.context, diaryItemStatus, moreBtn, connectedData)
            // Read-only entries open the popup with onlyDelete true, which hides the edit option
            // and sizes the popup for one row.
            moreBtn.setOnClickListener {
                if (connectedData.isReadOnly) {
                    createPopup(itemView.context, it, connectedData, position, true)
                } else {
                    createPopup(itemView.context, it, connectedData, position, false)
                }
            }

            // An empty tags string hides the group. Otherwise old chips are removed and new ones
            // built from the comma-split value.
            if (connectedData.tagsDisplayValue != "") {
                tvContainer.visibility = View.VISIBLE
                val tags = connectedData.tagsDisplayValue?.split(",")
                if (tvContainer.childCount > 0)
                    tvContainer.removeAllViews()
                createTextView(itemView.context, tags, tvContainer)
            }else
                tvContainer.visibility=View.GONE


            // A new PlayerAdapter is built on every bind. Tapping any voice record opens the whole
            // entry for editing through diaryListener, whatever record position arrives.
            val playerAdapter =
                PlayerAdapter(object : PlayerClickListener {
                    override fun onItemClick(position: Int) {
                        diaryListener?.onEditClick(connectedData.objectId)
                    }
                })
            rvVoiceRecords.adapter = playerAdapter
            playerAdapter.setDataSet(connectedData.audioList)
            // Only the first row registers a coach mark. An editable entry registers its more
            // button, and a read-only one calls addEmptyItemDiaryDetailFragment with the same
            // DF_RV_BURGER position.
            if(position==0) {
                if (!connectedData.isReadOnly) {
                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            moreBtn,
                            itemView.context.getString(R.string.edit_or_share_entry),
                            getViewPosition("DF_RV_BURGER"),
                            Page.PageNames.DiaryDetailFragment
                        )
                    )
                } else
                    CoachMarkController.addEmptyItemDiaryDetailFragment(getViewPosition("DF_RV_BURGER"))
            }
            // The header drawable is chosen by flavor, then tinted with cardDetailsColor, so the
            // same tint is applied over whichever flavor shape was loaded.
            groupHeader.background =
                ContextCompat.getDrawable(
                    itemView.context, when (ApplicationUtil.flavor) {
                        "SuccessWizard" -> {
                            R.drawable.journal_item_top_background_sw
                        }
                        "ProductivityWizard" -> {
                            R.drawable.journal_item_top_background_pw
                        }
                        else -> {
                            R.drawable.journal_item_top_background_gw
                        }
                    }
                )
            groupHeader.background.setColorFilter(
                ContextCompat.getColor(
                    itemView.context,
                    ApplicationUtil.color.cardDetailsColor()
                ),
                PorterDuff.Mode.SRC_IN
            )
        }

        /**
         * Uses the same badge order as the task rows: shared for read-only, then assigned,
         * collaborating and owner; when none match, the badge is hidden.
         */
        private fun bindDiaryAccess(
            context: Context,
            diaryItemStatus: TextView,
            moreBtn: ImageView,
            connectedData: Diary
        ) {
            if (connectedData.isReadOnly) {
                diaryItemStatus.text =
                    context.getString(R.string.shared)
                diaryItemStatus.visibility = View.VISIBLE
                diaryItemStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mystic)
            } else
                if (connectedData.isOwner && connectedData.isSharedWithMe) {
                    diaryItemStatus.text =
                        context.getString(R.string.assigned)
                    diaryItemStatus.visibility = View.VISIBLE
                    diaryItemStatus.backgroundTintList =
                        ContextCompat.getColorStateList(context, R.color.scotch_mist)
                } else
                    if (connectedData.isCollaborator) {
                        diaryItemStatus.text =
                            context.getString(R.string.collaborating)
                        diaryItemStatus.visibility = View.VISIBLE
                        diaryItemStatus.backgroundTintList =
                            ContextCompat.getColorStateList(context, R.color.mabel)
                    } else
                        if (connectedData.isSharedByMe) {
                            diaryItemStatus.text =
                                context.getString(R.string.owner)
                            diaryItemStatus.visibility = View.VISIBLE
                            diaryItemStatus.backgroundTintList =
                                ContextCompat.getColorStateList(context, R.color.mabel)
                        } else {
                            diaryItemStatus.visibility = View.GONE
                        }
        }


        /**
         * Builds a new focusable PopupWindow from the edit dialog layout each time it opens. The
         * edit option shows only for editable entries that have neither mood nor life-chart data.
         * viewsToDefineHeight is 1 in delete-only mode and 4 otherwise, and it feeds the height
         * estimate used when the popup opens upward.
         */
        private fun createPopup(
            context: Context,
            view: View,
            connectedData: Diary,
            position: Int,
            onlyDelete: Boolean
        ) {
            val mView = DialogEditBinding.inflate(LayoutInflater.from(context), null, false)
            val popUp = PopupWindow(mView.root, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true)
            val location = IntArray(2)
            view.getLocationInWindow(location)
            val y = location[1]
            val viewsToDefineHeight = if (onlyDelete) 1 else 4
            // Two thirds of the screen height in pixels: a 2400 px screen gives 1600, the
            // threshold compared with the button's y position in the window.
            val halfHeight = ((context.resources.displayMetrics.heightPixels) * 2) / 3
            val layoutParams = mView.dialogContainer.layoutParams as LinearLayout.LayoutParams
            val editBottomBorderVisibility = if (onlyDelete) View.INVISIBLE else {
                if (connectedData.emotionsMeter != null || connectedData.newLifeChart != null)
                    View.INVISIBLE
                else
                    View.VISIBLE
            }
            mView.editBottomView.visibility = editBottomBorderVisibility
            mView.dialogHintEditTv.isVisible = editBottomBorderVisibility == View.VISIBLE
            if (editBottomBorderVisibility == View.VISIBLE) {
                mView.dialogHintEditIv.setImageResource(R.drawable.ic_am_edit)
            }
            mView.dialogHintDeleteIv.setImageResource(R.drawable.ic_am_delete)



            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            popupItemClick(mView, popUp, connectedData.objectId, position)
            // Open above the anchor when it sits in the lower third of the screen
            if (y > halfHeight) {
                // Estimates the popup height as the container and background heights, plus one
                // divider and one text row per option, plus 70 px. With 4 options that is
                // container + background + 4 × (divider + text) + 70. The popup is shifted up by
                // this amount and 300 px to the left.
                val popUpHeight = context.resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_container_height) +
                        context.resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_background_height) +
                        context.resources.getDimensionPixelSize(R.dimen.dialog_edit_view_divider_height) * viewsToDefineHeight +
                        viewsToDefineHeight * context.resources.getDimensionPixelSize(R.dimen.dialog_edit_text_view_height) +
                        70

                mView.dialogBackground.background =
                    ContextCompat.getDrawable(context, R.drawable.ic_popover_base_rotate)
                if(onlyDelete)
                    layoutParams.setMargins(0, 0, 0, 20)
                else
                    layoutParams.setMargins(0, 0, 0, 80)
                popUp.isTouchable = true
                popUp.isFocusable = true
               popUp.isOutsideTouchable = true
                popUp.showAsDropDown(view, -300, -popUpHeight, Gravity.TOP)
            } else {


                mView.dialogBackground.background =
                    ContextCompat.getDrawable(context, R.drawable.ic_popover_base)
                if(onlyDelete)
                    layoutParams.setMargins(0, 20, 0, 0)
                else
                layoutParams.setMargins(0, 80, 0, 0)
                popUp.isTouchable = true
                popUp.isFocusable = true
                popUp.isOutsideTouchable = true
                // Below the button: the plain popover shape, a top margin of 20 px in delete-only
                // mode or 80 px otherwise, shifted 300 px left and 85 px up.
                popUp.showAsDropDown(view, -300, -85, Gravity.BOTTOM)
            }
            mView.dialogContainer.layoutParams = layoutParams
            popUp.dimBehind()
        }

        /**
         * Each option dismisses the popup, then calls diaryListener with the entry's objectId.
         * Share also passes the adapter position captured at bind time.
         */
        private fun popupItemClick(
            mView: DialogEditBinding,
            popUp: PopupWindow,
            objectId: Long,
            position: Int
        ) {
            mView.dialogHintEditTv.setOnClickListener {
                popUp.dismiss()
                diaryListener?.onEditClick(objectId)
            }
            mView.dialogHintDeleteTv.setOnClickListener {
                popUp.dismiss()
                diaryListener?.onDeleteClick(objectId)
            }


            mView.dialogHintSocialShareTv.setOnClickListener {
                popUp.dismiss()
                diaryListener?.onSocialShareClick(objectId, position)
            }

        }

    }

    /**
     * Note row: category icon, text, date, tags, voice records and an access badge, plus an image
     * preview that starts collapsed at 40 dp and expands on tap. Its more popup works like the
     * journal row's.
     */
    inner class MyPlanViewHolderNotes(binding: ListItemNotesBinding) :
        GoalPlanViewHolder(binding.root) {

        private val ivCategoryIcon = binding.journalNoteCatIv
        private val tvDate = binding.journalNoteDateTv
        private val tvDesc = binding.journalNoteDescTv
        private val actionMore = binding.journalNoteMoreIv
        private val noteDetailIv = binding.noteDetailIv
        private val groupHeader = binding.groupHeader
        private val noteItemStatus = binding.noteStatus
        private val tvContainer = binding.chgTag
        private val rvVoiceRecords = binding.rvVoiceRecords
       private val noteDetailImgContainer = binding.noteDetailImgContainer
        private val noteShowMoreImage = binding.noteShowMoreImage

        /**
         * Maps the category's strId to its icon. Any other id gets the no-category icon. onBind
         * skips this for a null noteType, so the previous icon stays.
         */
        private fun NoteType.getIconId(): Int {
            return when (strId) {
                "question" -> R.drawable.ic_questions
                "idea" -> R.drawable.ic_ideas
                "note" -> R.drawable.ic_note
                "thank" -> R.drawable.ic_thanks
                "concern" -> R.drawable.ic_concerns
                else -> R.drawable.ic_note_no_category

            }
        }

        /**
         * Same badge order as the journal and task rows: shared, then assigned, collaborating and
         * owner, otherwise hidden.
         */
        private fun bindNoteAccess(context: Context, noteItemStatus: TextView, connectedData: Note) {
            if (connectedData.isReadOnly) {
                noteItemStatus.text = context.getString(R.string.shared)
                noteItemStatus.visibility = View.VISIBLE
                noteItemStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mystic)
            } else
                if (connectedData.isOwner && connectedData.isSharedWithMe) {
                    noteItemStatus.text = context.getString(R.string.assigned)
                    noteItemStatus.visibility = View.VISIBLE
                    noteItemStatus.backgroundTintList =
                        ContextCompat.getColorStateList(context, R.color.scotch_mist)
                } else
                    if (connectedData.isCollaborator) {
                        noteItemStatus.text = context.getString(R.string.collaborating)
                        noteItemStatus.visibility = View.VISIBLE
                        noteItemStatus.backgroundTintList =
                            ContextCompat.getColorStateList(context, R.color.mabel)
                    } else
                        if (connectedData.isSharedByMe) {
                            noteItemStatus.text = context.getString(R.string.owner)
                            noteItemStatus.visibility = View.VISIBLE
                            noteItemStatus.backgroundTintList =
                                ContextCompat.getColorStateList(context, R.color.mabel)
                        } else {
                            noteItemStatus.visibility = View.GONE
                        }
        }

        override fun onBind(position: Int, value: Any?) {
            val connectedData = (value as Note)
            connectedData.noteType?.let { ivCategoryIcon.setImageResource(it.getIconId()) }
            tvDesc.text = connectedData.value
            bindNoteAccess(itemView.context, noteItemStatus, connectedData)
            // Only non-blank dates are parsed. A parse failure is printed to the log, and the date
            // text keeps its earlier value, just as it does for a blank date.
            if (!connectedData.date.isNullOrEmpty() && !(connectedData.date ?: return).isBlank()) {
                try {
                    tvDate.text =
                        (connectedData.date ?: return).toDate()?.toStringFormat("EEEE | MMM d, yyyy")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Unlike the journal row, empty tags make the group INVISIBLE, so it still takes up
            // its space.
            if (connectedData.tagsDisplayValue != "") {
                tvContainer.visibility = View.VISIBLE
                val tags = connectedData.tagsDisplayValue?.split(",")
                if (tvContainer.childCount > 0)
                    tvContainer.removeAllViews()
                createTextView(itemView.context, tags, tvContainer)
            } else
                tvContainer.visibility = View.INVISIBLE

            actionMore.visibility = View.VISIBLE

            // Read-only notes open the popup in delete-only mode. position is the adapter position
            // from this bind.
            actionMore.setOnClickListener {
                createPopup(
                    itemView.context,
                    it,
                    connectedData,
                    connectedData.isReadOnly,
                    position
                )
            }
            // Only the first image is previewed. An empty imageList hides the preview container.
            val noteImage: File? = if (connectedData.imageList.isNotEmpty()) connectedData.imageList[0] else null

            noteDetailImgContainer.isVisible = noteImage != null
            noteDetailImgContainer.buttonEnable(connectedData.showImage)
            noteShowMoreImage.isVisible = !connectedData.showImage

            // Collapsed, the container has a fixed 40 dp height and shows the show-more hint.
            // Expanded, it wraps its content and gets an 8 dp bottom margin when its params are
            // LinearLayout params.
            val layoutParams = noteDetailImgContainer.layoutParams
            layoutParams.height =
                if (!connectedData.showImage)
                    convertDpToPixel(40f, itemView.context).toInt()
                else
                    ViewGroup.LayoutParams.WRAP_CONTENT
            if (layoutParams is LinearLayout.LayoutParams)
                layoutParams.bottomMargin =
                    if (connectedData.showImage)
                        convertDpToPixel(8f, itemView.context).toInt()
                    else 0

            noteDetailImgContainer.layoutParams = layoutParams

            if (noteImage != null) {
                loadImage(
                    itemView.context,
                    noteImage,
                    noteImage.toBitmap(),
                    imageView = noteDetailIv
                )
            }

            // A tap only expands the preview: it sets showImage on the Note and rebinds the row at
            // its current adapterPosition, skipping NO_POSITION. No tap collapses it again.
            noteDetailImgContainer.setOnClickListener {
                if (!connectedData.showImage) {
                    connectedData.showImage = true
                    val currentPosition = adapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION)
                        notifyItemChanged(currentPosition)
                }
            }
            // Tapping any voice record opens the note for editing through noteListener.
            val playerAdapter =
                PlayerAdapter(object : PlayerClickListener {
                    override fun onItemClick(position: Int) {
                        noteListener?.onEditClick(connectedData.objectId)
                    }
                })
            rvVoiceRecords.adapter = playerAdapter
            playerAdapter.setDataSet(connectedData.audioList)

            groupHeader.background =
                ContextCompat.getDrawable(
                    itemView.context, when (ApplicationUtil.flavor) {
                        "SuccessWizard" -> {
                            R.drawable.journal_item_top_background_sw
                        }
                        "ProductivityWizard" -> {
                            R.drawable.journal_item_top_background_pw
                        }
                        else -> {
                            R.drawable.journal_item_top_background_gw
                        }
                    }
                )
            groupHeader.background.setColorFilter(
                ContextCompat.getColor(
                    itemView.context,
                    ApplicationUtil.color.cardDetailsColor()
                ),
                PorterDuff.Mode.SRC_IN
            )
        }

        /**
         * Same layout logic as the journal popup, but the edit option depends only on onlyDelete,
         * and the option clicks are wired after the popup is shown.
         */
        private fun createPopup(
            context: Context,
            view: View,
            connectedData: Note,
            onlyDelete: Boolean,
            position: Int
        ) {
            val mView = DialogEditBinding.inflate(LayoutInflater.from(context), null, false)
            val popUp = PopupWindow(mView.root, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true)
            val location = IntArray(2)
            view.getLocationInWindow(location)
            val y = location[1]
            val viewsToDefineHeight = if (onlyDelete) 1 else 4
            val halfHeight = ((context.resources.displayMetrics.heightPixels) * 2) / 3
            val layoutParams = mView.dialogContainer.layoutParams as LinearLayout.LayoutParams
            val editBottomBorderVisibility = if (onlyDelete) View.INVISIBLE else View.VISIBLE
            mView.editBottomView.visibility = editBottomBorderVisibility
            mView.dialogHintEditTv.isVisible = !onlyDelete
            if (editBottomBorderVisibility == View.VISIBLE) {
                mView.dialogHintEditIv.setImageResource(R.drawable.ic_am_edit)
            }
            mView.dialogHintDeleteIv.setImageResource(R.drawable.ic_am_delete)

            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            // Open above the anchor when it sits in the lower third of the screen
            if (y > halfHeight) {
                val popUpHeight = context.resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_container_height) +
                        context.resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_background_height) +
                        context.resources.getDimensionPixelSize(R.dimen.dialog_edit_view_divider_height) * viewsToDefineHeight +
                        viewsToDefineHeight * context.resources.getDimensionPixelSize(R.dimen.dialog_edit_text_view_height) +
                        70

                mView.dialogBackground.background =
                    ContextCompat.getDrawable(context, R.drawable.ic_popover_base_rotate)
                if(onlyDelete)
                    layoutParams.setMargins(0, 0, 0, 20)
                else
                    layoutParams.setMargins(0, 0, 0, 80)

                popUp.isTouchable = true
                popUp.isFocusable = true
                popUp.isOutsideTouchable = true
                popUp.showAsDropDown(view, -300, -popUpHeight, Gravity.TOP)
            } else {


                mView.dialogBackground.background =
                    ContextCompat.getDrawable(context, R.drawable.ic_popover_base)
                if(onlyDelete)
                layoutParams.setMargins(0, 20, 0, 0)
                else
                    layoutParams.setMargins(0, 80, 0, 0)
                popUp.isTouchable = true
                popUp.isFocusable = true
                popUp.isOutsideTouchable = true
                popUp.showAsDropDown(view, -300, -85, Gravity.BOTTOM)
            }
            popupItemClick(mView, popUp, connectedData.objectId, position)
            mView.dialogContainer.layoutParams = layoutParams
            popUp.dimBehind()
        }

        /**
         * Note actions call noteListener first and dismiss the popup afterwards, the reverse order
         * of the journal popup.
         */
        private fun popupItemClick(
            mView: DialogEditBinding,
            popUp: PopupWindow,
            objectId: Long,
            position: Int
        ) {
            mView.dialogHintEditTv.setOnClickListener {
                noteListener?.onEditClick(objectId)
                popUp.dismiss()
            }
            mView.dialogHintSocialShareTv.setOnClickListener {
                noteListener?.onSocialShareClick(objectId, position)
                popUp.dismiss()
            }
            mView.dialogHintDeleteTv.setOnClickListener {
                noteListener?.onDeleteClick(objectId)
                popUp.dismiss()
            }
        }
    }



    /**
     * Milestones, child tasks and tasks may only land on their own kind or on journal and note
     * rows. Journal and note rows may land on any row except headers and the start date, which are
     * never valid targets. Dragging a task over a milestone returns false; over another task it
     * returns true.
     */
    override fun onRowMoveAllowed(
        fromPosition: Int,
        toPosition: Int,
        targetViewHolder: RecyclerView.ViewHolder,
        viewHolder: RecyclerView.ViewHolder
    ): Boolean {
        return when {
            (viewHolder is ViewHolderMilestoneChildTask) && (targetViewHolder is ViewHolderMilestone || targetViewHolder is GroupViewHolder || targetViewHolder is ViewHolderStartDate || targetViewHolder is ViewHolderTask) -> false
            (viewHolder is ViewHolderMilestone) && (targetViewHolder is ViewHolderMilestoneChildTask || targetViewHolder is GroupViewHolder || targetViewHolder is ViewHolderStartDate || targetViewHolder is ViewHolderTask) -> false
            (viewHolder is ViewHolderTask) && (targetViewHolder is GroupViewHolder || targetViewHolder is ViewHolderMilestone || targetViewHolder is ViewHolderStartDate || targetViewHolder is ViewHolderMilestoneChildTask) -> false
            (targetViewHolder is GroupViewHolder) -> false
            (targetViewHolder is ViewHolderStartDate) -> false
            else -> true
        }
    }

    /**
     * values is null only before setData runs, and then there is nothing to report.
     * milestonePosChangedListener must already be set, or this call throws.
     */
    override fun onRowClear(myViewHolder: RecyclerView.ViewHolder) {
        if (values != null) {
            milestonePosChangedListener.invoke(values!!)
        }
    }

    /**
     * Moves the row to the target position in place, shifting the rows between them, so the list
     * given to setData must be mutable at runtime, such as an ArrayList. A read-only list makes
     * this move throw. The final order is reported once, from onRowClear.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // removeAt followed by add at toPosition shifts every row in between: moving 1 to 4 in [A,
        // B, C, D, E] gives [A, C, D, E, B].
        val list = values as MutableList<Pair<Int, Any>>
        list.add(toPosition, list.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Headers and the start date can't be picked up. Every other row can be dragged, journal and
     * note rows included.
     */
    override fun onRowDragEnabled(myViewHolder: RecyclerView.ViewHolder): Boolean {
        return when {
            (myViewHolder is ViewHolderStartDate) -> false
            (myViewHolder is GroupViewHolder) -> false
            else -> true
        }
    }

    /**
     * View-type codes stored as each pair's first value. onCreateViewHolder maps them to holders,
     * and any other code falls back to the start-date row.
     */
    companion object {
        const val VIEW_TYPE_MILESTONE = 1
        const val VIEW_TYPE_MILESTONE_CHILD_TASK = 2
        const val VIEW_TYPE_TASK = 3
        const val VIEW_TYPE_START_DATE = 4
        const val VIEW_TYPE_GOAL_GROUP_NAME = 5
        const val VIEW_TYPE_JOURNAL = 6
        const val VIEW_TYPE_NOTE = 7

    }
}
