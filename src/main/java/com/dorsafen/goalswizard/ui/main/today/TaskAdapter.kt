/*
 * Renders a grouped list of section headers, task or occurrence cards, and an upgrade footer, and
 * serves as the swipe-menu callback for the same list. onCreateViewHolder picks one of three
 * holders by view type, and the group, child and footer bind overrides hand each row to that
 * holder. A child card is filled by a fixed chain of bind steps, one per part of the card, chosen
 * by whether the row is a Task or a TaskOccurrence. Taps are forwarded to listener lambdas that
 * callers install through the setters before rows are bound. When an image load finishes, its
 * callback writes isImageLoaded onto the model and reruns the text binds whose colors depend on
 * it.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemFooterUpgradeAccountBinding
import com.dorsafen.goalswizard.databinding.ListItemGroupDefaultBinding
import com.dorsafen.goalswizard.databinding.ListItemTaskChildBinding
import com.dorsafen.goalswizard.extensions.day
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.services.OnSubroutineItemClickListener
import com.dorsafen.goalswizard.ui.chipTextAndBackgroundColor
import com.dorsafen.goalswizard.ui.getOccurrenceTime
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.showStartActivityView
import com.dorsafen.goalswizard.ui.showTarget
import com.dorsafen.goalswizard.ui.updateExpanded
import com.dorsafen.goalswizard.ui.main.GroupAdapter
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.OpenDialog
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.main.subroutines.SubRoutinesAdapter
import com.dorsafen.goalswizard.ui.main.subtask.SubTaskAdapter
import com.dorsafen.goalswizard.utils.CardViewOutlineProvider
import com.dorsafen.goalswizard.wizard.cancelImageLoad
import com.dorsafen.goalswizard.wizard.convertDpToPixel
import com.dorsafen.goalswizard.wizard.decimalTrackHabit
import com.dorsafen.goalswizard.wizard.getDuration
import com.dorsafen.goalswizard.wizard.getMenuByTaskOccurrencePriority
import com.dorsafen.goalswizard.wizard.getMenuByTaskPriority
import com.dorsafen.goalswizard.wizard.getTodayItemStartActivityTimeString
import com.dorsafen.goalswizard.wizard.isHTML
import com.dorsafen.goalswizard.wizard.isToday
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.DayPartType
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import java.util.Date

/**
 * isHabitsAndRoutinesTab turns on the habit-category icon. isTodayTab picks the Today target and
 * start-activity views, decides which list feeds the nested subroutine adapter, and blanks the
 * one-time date label. shareItemClickListener is passed to the share dialog opened from the status
 * badge. targetStartActivityClickListener may be null, and then taps on the target and
 * start-activity areas do nothing.
 */
class TaskAdapter(
    private val isHabitsAndRoutinesTab: Boolean = false,
    private val isTodayTab: Boolean = false,
    private val shareItemClickListener: ShareItemDialog.ShareItemClickListener,
    private val targetStartActivityClickListener: TargetStartActivityClickListener?

) : GroupAdapter(), RecyclerViewSwipeMenu.Callback {
    /**
     * onCreateViewHolder treats any type that is neither viewTypeGroup nor viewTypeFooter as a
     * card, so viewTypeItem only has to differ from those two.
     */
    private val viewTypeItem = 1
    private var viewTypeGroup = 0
    /**
     * Picker palette indexed by a 1-based pickedColor string. A pickedColor of "1" reads
     * colors[0].
     */
    private val colors = ApplicationUtil.color.pickerColors()
    /**
     * Used only by the third footer label, where it decides the all-day one-time case and whether
     * a multi-day item ends on the same day. Setting it does not rebind anything.
     */
    private var targetDate: Date? = null
    /**
     * While true, taps on an unrestricted card neither expand it nor open it. The flag is set from
     * outside this adapter.
     */
    internal var isAnimating: Boolean = false
    /**
     * Both providers are shared by the whole adapter, and each new ChildViewHolder overwrites them
     * in its init. Completed cards use outlineProvider and all other cards use
     * defaultOutlineProvider.
     */
    internal var defaultOutlineProvider: ViewOutlineProvider? = null
    internal var outlineProvider: ViewOutlineProvider? = null
    /**
     * lateinit, so a checkbox tap before setOnCheckboxClickListener has been called throws
     * UninitializedPropertyAccessException. contextMenuClickListener and footerClickListener carry
     * the same precondition for the menu button and the footer text.
     */
    internal lateinit var checkboxClickListener: (Any) -> Unit
    /**
     * The nullable listeners are optional. An unset one turns its tap into a no-op through the
     * safe call.
     */
    internal var taskNameClickListener: ((Any) -> Unit)? = null
    internal lateinit var contextMenuClickListener: (Any) -> Unit
    internal lateinit var footerClickListener: () -> Unit
    internal var detailsSectionClickListener: ((Any) -> Unit)? = null
    internal var googleEventItemClickListener: (() -> Unit)? = null
    internal var sectionPlusClickListener: ((DayPartType) -> Unit)? = null
    internal var sectionPlusCategoryClickListener: ((Long) -> Unit)? = null


    /**
     * These are read only when a holder first builds its nested SubTaskAdapter or
     * SubRoutinesAdapter. A listener set after that never reaches nested adapters that already
     * exist.
     */
    internal var listener: OnItemClickListener? = null
    internal var subRoutineListener: OnSubroutineItemClickListener? = null

    /**
     * Only stores the date. The caller has to refresh the list for labels that are already bound
     * to pick up the new value.
     */
    fun setTargetDate(targetDate: Date?) {
        this.targetDate = targetDate
    }

    fun setOnContextMenuClickListener(listener: (Any) -> Unit) {
        this.contextMenuClickListener = listener
    }

    fun setOnCheckboxClickListener(listener: (Any) -> Unit) {
        this.checkboxClickListener = listener
    }

    fun setDetailsSectionClickListener(listener: (Any) -> Unit) {
        this.detailsSectionClickListener = listener
    }

    fun setTaskNameClickListener(listener: (Any) -> Unit) {
        taskNameClickListener = listener
    }

    fun setOnFooterClickListener(listener: () -> Unit) {
        this.footerClickListener = listener
    }

    fun setOnGoogleEventClickListener(listener: () -> Unit) {
        googleEventItemClickListener = listener
    }

    fun setOnSectionPlusClickListener(listener: (DayPartType) -> Unit) {
        sectionPlusClickListener = listener
    }

    fun setOnSectionPlusCategoryClickListener(listener: (Long) -> Unit) {
        sectionPlusCategoryClickListener = listener
    }

    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun setSubroutineListener(listener: OnSubroutineItemClickListener) {
        this.subRoutineListener = listener
    }

    /**
     * Group and footer types get their own layouts, and every other type is inflated as a task
     * card.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == viewTypeGroup) {
            val binding =
                ListItemGroupDefaultBinding.inflate(inflater, parent, false)
            GroupViewHolder(binding)
        } else if (viewType == viewTypeFooter) {
            val binding =
                ListItemFooterUpgradeAccountBinding.inflate(inflater, parent, false)
            FooterViewHolder(binding)
        } else {
            val binding =
                ListItemTaskChildBinding.inflate(inflater, parent, false)
            ChildViewHolder(binding)
        }
    }

    /**
     * Every header shares one view type and every card shares another, so RecyclerView can recycle
     * any card holder for any Task or TaskOccurrence row.
     */
    override fun getGroupViewType(groupPosition: Int) = viewTypeGroup

    override fun getChildViewType(groupPosition: Int, childPosition: Int) = viewTypeItem

    /**
     * Assumes getGroup returns a Group here. Any other object fails the cast.
     */
    override fun onBindGroupViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int) {
        val group =
            getGroup(groupPosition) as Group
        (holder as GroupViewHolder).bind(group)
    }

    /**
     * A null child leaves the recycled holder showing whatever it was last bound to.
     */
    override fun onBindChildViewHolder(
        holder: RecyclerView.ViewHolder,
        groupPosition: Int,
        childPosition: Int
    ) {
        val child = getChild(groupPosition, childPosition) ?: return
        (holder as ChildViewHolder).bind(child, childPosition)
    }

    /**
     * Footer rows are also backed by a Group, and only its title is used.
     */
    override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int) {
        val group =
            getGroup(groupPosition) as Group
        (holder as FooterViewHolder).bind(group)
    }

    inner class GroupViewHolder(binding: ListItemGroupDefaultBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val tvTitle: TextView = binding.tvTitle
        private val arrowButton = binding.arrowBtn
        private val plusButton = binding.plusBtn
        private val dividerTop = binding.dividerTop

        /**
         * The divider is made INVISIBLE rather than GONE, so headers keep the same height whether
         * or not the divider shows. Arrow and plus buttons exist only for extendable sections. For
         * those, the plus button's visibility also depends on isPlusAvailable.
         */
        fun bind(section: Group) {
            dividerTop.visibility = if (section.isShowDivider) View.VISIBLE else View.INVISIBLE
            if (section.isExtendable) {
                plusButton.isVisible = section.isPlusAvailable
                arrowButton.isVisible = true
                if (section.isExtended) {
                    arrowButton.setImageResource(R.drawable.ic_arrow_down_small)
                } else {
                    arrowButton.setImageResource(R.drawable.ic_arrow_right_small)
                }
                // Flips the section's expanded flag and lets the base adapter rebuild its
                // flattened rows, which adds or removes this section's children.
                arrowButton.setOnClickListener {
                    section.isExtended = !section.isExtended
                    updateNormalizedData()
                }
                plusButton.setOnClickListener {
                    // A positive habitTypeId routes the plus tap to the category listener.
                    // Otherwise the day part is recovered by comparing the title with the
                    // localized morning and afternoon strings. For example, a title equal to
                    // getString(R.string.afternoon) yields DayPartType.Afternoon, and every other
                    // title, null included, yields Evening.
                    if (section.habitTypeId > 0) {
                        sectionPlusCategoryClickListener?.invoke(section.habitTypeId)
                    } else {
                        val dayPart = when (section.title) {
                            itemView.context.getString(R.string.morning) -> DayPartType.Morning
                            itemView.context.getString(R.string.afternoon) -> DayPartType.Afternoon
                            else -> DayPartType.Evening
                        }
                        sectionPlusClickListener?.invoke(dayPart)
                    }
                }
            } else {
                arrowButton.isVisible = false
                plusButton.isVisible = false
            }
            // A null title hides the header text. A null iconId becomes 0, which clears the left
            // drawable. The color returned by getTitleColor wins, and section.titleColor is used
            // only when that returns null.
            val containsTitle = section.title != null
            tvTitle.isVisible = containsTitle
            if (containsTitle) {
                tvTitle.text = section.title
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(section.iconId ?: 0, 0, 0, 0)
                tvTitle.setTextColor(getTitleColor(itemView.context, section.title.toString())
                    ?: section.titleColor)
            }
        }
    }

    /**
     * Binds one card for either a Task or a TaskOccurrence. Every bind step resets the views it
     * owns, because the holder is recycled between rows of both kinds and of any state.
     */
    inner class ChildViewHolder(val binding: ListItemTaskChildBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private val ibIcon = binding.ibIcon
        private val btColorCoding = binding.btColorCoding
        private val tvTitle = binding.tvTitle
        private val ibHabitIcon = binding.habitIbIcon
        private val tvSubtitle = binding.tvSubtitle
        private val ibOptionsMenu = binding.ibOptionsMenu
        private val chgTag = binding.chgTag
        private val footerContainer = binding.footerContainer
        private val tvFooterLabel1 = binding.tvFooterLabel1
        private val tvFooterLabel2 = binding.tvFooterLabel2
        private val tvFooterLabel3 = binding.tvFooterLabel3
        private val progress = binding.progress
        private val border = binding.border
        private val containerRoot = binding.containerRoot
        private val activityStatus = binding.activityStatusTv
        private val subTaskRV = binding.taskChildSubTaskRv
        private val subRoutineRV = binding.taskChildSubRoutineRv
        private val tvSubTaskCount = binding.tvSubTaskCount
        private val taskImageView = binding.imvTask
        private val taskBackgroundImageContainer = binding.backgroundImageContainer
        private val targetContainer = binding.targetContainer

        /**
         * Runs once per created holder. The item view's provider is captured before any bind
         * replaces it, and a CardViewOutlineProvider is built from this card's corner radius.
         */
        init {
            defaultOutlineProvider = itemView.outlineProvider
            val cardView = binding.root
            outlineProvider = CardViewOutlineProvider(cardView.radius)
        }

        /**
         * Rows that are neither Task nor TaskOccurrence skip the content binds but still get click
         * handlers. Completion is read from whichever type the row is, and the handlers capture
         * the bound object, so a later tap reports that object.
         */
        fun bind(any: Any, childPosition: Int) {
            when (any) {
                is Task -> bindTask(itemView.context, any)
                is TaskOccurrence -> bindOccurrence(itemView.context, any)
            }
            val isCompleted =
                any is TaskOccurrence && any.isCompleted || any is Task && any.isCompleted
            ibIcon.setOnClickListener {
                // An open item flips around its X axis for 500 ms. The delayed post uses the same
                // 500 ms, so the listener fires when the flip ends. A completed item reports at
                // once, with no animation.
                if (!isCompleted) {
                    ObjectAnimator.ofFloat(itemView, "rotationX", 0f, 360f).apply {
                        duration = 500
                        interpolator = AccelerateDecelerateInterpolator()
                        start()
                    }
                    // the click is reported once the flip animation has had time to finish
                    val looper = Looper.myLooper() ?: return@setOnClickListener
                    Handler(looper).postDelayed({
                        checkboxClickListener.invoke(any)
                    }, 500L)
                } else {
                    checkboxClickListener.invoke(any)
                }
            }
            ibOptionsMenu.setOnClickListener { contextMenuClickListener.invoke(any) }
            footerContainer.setOnClickListener { detailsSectionClickListener?.invoke(any) }
            // Coach marks are registered from the first card of each group on every bind of that
            // card.
            if (childPosition == 0) {
                addCoachMarkItems(itemView, ibOptionsMenu, targetContainer)
            }
        }

        /**
         * Later steps override earlier ones. bindTaskProgressBar hides the bar before the subtask
         * or subroutine progress step can show it again. bindTaskAccess runs after bindTaskIcon,
         * so a read-only task ends with its checkbox hidden even when bindTaskIcon showed it.
         */
        private fun bindTask(context: Context, task: Task) {
            bindTaskExpandedState(context, task)
            bindTaskColorCoding(context, task)
            bindTaskBackground(context, task)
            bindTaskFooterBackground(task)
            bindTaskIcon(task)
            bindHabitIcon(task)
            bindTaskTitle(context, task)
            bindTaskSubtitle(context, task)
            bindTaskChips(context, task)
            bindTaskLabel1(context, task)
            bindTaskLabel2(context, task)
            bindTaskLabel3(context, task)
            bindTaskProgressBar()
            bindTaskAccess(context, task)
            bindTargetAndStartActivity(context, task)
            // The image callback rebinds the title, subtitle and subtask or subroutine count once
            // isImageLoaded is known, because their colors depend on it.
            bindImage(context, task)
            // Daily routines show subroutines and their progress. All other tasks show subtasks.
            if (task.isDailyRoutine) {
                bindSubRoutineProgress(context, task)
                bindSubRoutines(context, task)
            } else {
                bindSubTaskProgress(context, task)
                bindSubTask(context, task)
            }
        }

        /**
         * A recurring task shows only the total, for example "3" followed by the sub-tasks string.
         * Otherwise a subtask counts as done when its status is "Completed", when its parent
         * occurrence is completed, or when the whole task is completed. Example: 4 subtasks, one
         * with status "Completed", task open, gives "1/4 …"; if the task is completed, the label
         * reads "4/4 …".
         */
        private fun bindSubTask(context: Context, task: Task) {
            val hasSubTasks = task.subTasksList.size > 0
            tvSubTaskCount.isVisible = hasSubTasks
            if (hasSubTasks) {
                val subTaskCount: String = if (task.isRecurring) {
                    "${task.subTasksList.size} ${context.getString(R.string.sub_tasks)}"
                } else {
                    val count = task.subTasksList.filter { subTask ->
                        subTask.status == "Completed" ||
                                subTask.parentOccurrence?.isCompleted ?: false || task.isCompleted
                    }.size
                    "$count/${task.subTasksList.size} ${context.getString(R.string.sub_tasks)} " +
                            context.getString(R.string.done)
                }
                // The count is dark on a plain card and translucent white once an image has
                // loaded. The image callback reruns this method, so the color follows the load
                // result.
                tvSubTaskCount.text = subTaskCount.setTextAppearance(
                    null,
                    if (!task.isImageLoaded) ContextCompat.getColor(context, R.color.subtitle_dark)
                    else ContextCompat.getColor(context, R.color.white_60)
                )
            }

            subTaskRV.isVisible = true
            subRoutineRV.isVisible = false
            // Each holder creates its nested adapter once and then only swaps the data on
            // recycling. The nested list keeps the listener captured at creation and has nested
            // scrolling turned off, so it scrolls with the outer list.
            if (subTaskRV.adapter == null) {
                val layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
                val adapter = SubTaskAdapter(listener)
                subTaskRV.layoutManager = layoutManager
                subTaskRV.isNestedScrollingEnabled = false
                adapter.setData(task.subTasksList, task)
                subTaskRV.adapter = adapter
            } else {
                (subTaskRV.adapter as? SubTaskAdapter)?.setData(task.subTasksList, task)
                (subTaskRV.adapter as? SubTaskAdapter)?.notifyDataSetChanged()
            }
            // Only an explicit false for "subs" hides the nested lists. A missing key leaves them
            // visible.
            if (task.cardViewParams["subs"] == false) {
                subTaskRV.isVisible = false
                subRoutineRV.isVisible = false
            }
        }

        /**
         * Recurring routines outside the Today tab show only the subroutine total. In every other
         * case the numerator counts completed occurrences, or all occurrences when the task itself
         * is completed, and the denominator is the subroutine count. Example: 3 subroutines and 2
         * completed occurrences give "2/3 …".
         */
        private fun bindSubRoutines(context: Context, task: Task) {
            val hasSubRoutines = task.subRoutines.size > 0
            tvSubTaskCount.isVisible = hasSubRoutines
            if (hasSubRoutines) {
                val subRoutineCount: String = if (task.isRecurring && !isTodayTab) {
                    "${task.subRoutines.size} ${context.getString(R.string.sub_routines_lowercase)}"
                } else {
                    val count =
                        task.occurrences.filter { it.isCompleted || task.isCompleted }.size
                    "$count/${task.subRoutines.size} ${context.getString(R.string.sub_routines_lowercase)} " +
                            context.getString(R.string.done_lowercase)
                }
                tvSubTaskCount.text = subRoutineCount.setTextAppearance(
                    null,
                    if (!task.isImageLoaded) ContextCompat.getColor(context, R.color.subtitle_dark)
                    else ContextCompat.getColor(context, R.color.white_60)
                )
            }

            // The nested routine list is fed the task's occurrences on the Today tab and its
            // subroutine definitions elsewhere. The same choice is made when the adapter is
            // created and when it is refreshed.
            subTaskRV.isVisible = false
            subRoutineRV.isVisible = true
            if (subRoutineRV.adapter == null) {
                val layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
                val adapter = SubRoutinesAdapter(subRoutineListener, isTodayTab)
                subRoutineRV.layoutManager = layoutManager
                subRoutineRV.isNestedScrollingEnabled = false
                adapter.setData(if (isTodayTab) task.occurrences else task.subRoutines, task)
                subRoutineRV.adapter = adapter
            } else {
                (subRoutineRV.adapter as? SubRoutinesAdapter)?.setData(if (isTodayTab) task.occurrences else task.subRoutines, task)
                (subRoutineRV.adapter as? SubRoutinesAdapter)?.notifyDataSetChanged()
            }
            if (task.cardViewParams["subs"] == false) {
                subTaskRV.isVisible = false
                subRoutineRV.isVisible = false
            }
        }

        /**
         * The bar is scaled to the number of occurrences and filled by the completed ones.
         * Example: 5 occurrences with 2 completed fills 2 of 5. With no occurrences the bar turns
         * INVISIBLE and keeps its space.
         */
        private fun bindSubRoutineProgress(context: Context, task: Task) {
            if (task.occurrences.size > 0) {
                progress.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.progress_bar_background_green)
                progress.max = task.occurrences.size
                val progressValue = task.occurrences.count { it.isCompleted }
                progress.progress = progressValue
                progress.isVisible = true
            } else {
                progress.visibility = View.INVISIBLE
            }
        }

        /**
         * targetValue is truncated to whole seconds and serves as the elapsed time of a started
         * activity. On the Today tab a shown target hides the start-activity view, so at most one
         * of the two is visible. Other tabs use a separate target view and never show
         * start-activity.
         */
        private fun bindTargetAndStartActivity(context: Context, task: Task) {
            val isShowTarget = showTarget(task)
            val startActivityInSeconds = task.targetValue.toInt()
            val showStartActivityView = showStartActivityView(task, startActivityInSeconds)
            if (isTodayTab) {
                val targetContainer = binding.targetContainer
                val targetViewContainer = binding.targetViewContainer
                val targetValue = binding.targetValue
                val startActivityContainer = binding.startActivityContainer
                val startActivityViewContainer = binding.startActivityViewContainer
                val startActivityValue = binding.startActivityValue

                targetContainer.isVisible = isShowTarget
                startActivityContainer.isVisible = showStartActivityView && isShowTarget.not()
                if (isShowTarget) {
                    // A null target counts as 0. Above 10 the value is truncated to a whole
                    // number, so 12.7 prints as "12". Up to 10, a whole value drops its decimals,
                    // so 5.0 prints as "5", and a fractional one goes through decimalTrackHabit.
                    // The unit name follows after a space.
                    val nr = task.numericalTarget ?: 0.0
                    val result = if (nr > 10) {
                        "${nr.toLong()} ${task.unitName}"
                    } else {
                        val res = if (nr % 1 == 0.0) {
                            "${nr.toInt()}"
                        } else {
                            decimalTrackHabit(nr)
                        }
                        "$res ${task.unitName}"
                    }
                    targetValue.text = result.setTextAppearance(
                        null, if (task.hasImage) {
                            ContextCompat.getColor(context, R.color.white_80)
                        } else
                            ContextCompat.getColor(
                                context,
                                if (task.isImageLoaded) R.color.white else R.color.target_value_text_color
                            )
                    )
                    // On a Task row the target bar is drawn with zero fill, since no daily result
                    // is shown here.
                    targetViewContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        matchConstraintPercentWidth = 0f
                    }
                    targetContainer.setOnClickListener {
                        targetStartActivityClickListener?.targetClickListener(task, null)
                    }
                } else {
                    // duration is in minutes and is converted to seconds, and the fill is elapsed
                    // over total, clamped to 0..1. Example: 30 minutes gives 1800 s, and 900 s
                    // elapsed gives 0.5. A zero duration gives an empty bar.
                    val durationInSeconds = task.duration * 60
                    var progress = if (durationInSeconds > 0) {
                        startActivityInSeconds.toFloat() / durationInSeconds
                    } else {
                        0f
                    }
                    if (progress > 1) progress = 1f
                    else if (progress < 0) progress = 0f
                    startActivityViewContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        matchConstraintPercentWidth = progress
                    }
                    startActivityValue.text =
                        "${getTodayItemStartActivityTimeString(startActivityInSeconds)} / ${
                            getTodayItemStartActivityTimeString(
                                durationInSeconds
                            )
                        }"
                    startActivityContainer.setOnClickListener {
                        targetStartActivityClickListener?.startActivityClickListener(task)
                    }
                }
                // An explicit false for "progress" hides both views on the Today tab, after the
                // visibility set above.
                val areEmptyCardParams = task.cardViewParams["progress"] == false
                if (areEmptyCardParams) {
                    targetContainer.isVisible = false
                    startActivityContainer.isVisible = false
                }
            } else {
                val targetContainer = binding.targetContainerRoutinesPage
                val targetValue = binding.targetValueRoutinesPage
                // Unlike the Today tab, this view needs an explicit true for "progress", so a
                // missing key keeps it hidden.
                targetContainer.isVisible =
                    isShowTarget && task.cardViewParams["progress"] == true
                if (isShowTarget) {
                    val numericalTarget = task.numericalTarget ?: 0.0
                    val result = if (numericalTarget > 10) {
                        "${numericalTarget.toLong()} ${task.unitName}"
                    } else {
                        val res = if (numericalTarget % 1 == 0.0) {
                            numericalTarget.toInt()
                        } else {
                            decimalTrackHabit(numericalTarget)
                        }
                        "$res ${task.unitName}"
                    }
                    targetValue.text = result.setTextAppearance(
                        null,
                        if (task.hasImage)
                            ContextCompat.getColor(context, R.color.white_80)
                        else
                            ContextCompat.getColor(
                                context,
                                if (task.isImageLoaded) R.color.white else R.color.target_value_text_color
                            )
                    )
                    // An explicit false for "repetition" selects the rounded-bottom shape. Any
                    // other value, missing included, selects the square shape.
                    targetContainer.background =
                        ContextCompat.getDrawable(
                            itemView.context,
                            if (task.cardViewParams["repetition"] == false) R.drawable.target_view_background_shape_corner_bottom else R.drawable.target_view_background_shape_no_radius
                        )
                    targetContainer.setOnClickListener {
                        targetStartActivityClickListener?.targetClickListener(task, null)
                    }
                }
            }

        }

        /**
         * Any load already attached to the recycled ImageView is cancelled before this task's load
         * starts. The callback saves the result on the task object, rebinds the title, subtitle
         * and subtask or subroutine count in their loaded or plain colors, and shows the image
         * backdrop only when the load succeeded.
         */
        private fun bindImage(context: Context, task: Task) {
            taskImageView.cancelImageLoad()
            loadImage(context = context,
                imageFileName = task.imageFile, imageBaseString = task.image,
                imageView = taskImageView,
                onImageLoad = { isLoaded ->
                    task.isImageLoaded = isLoaded
                    bindTaskTitle(context, task)
                    bindTaskSubtitle(context, task)
                    if (task.isDailyRoutine) bindSubRoutines(context, task)
                    else bindSubTask(context, task)
                    taskBackgroundImageContainer.isVisible = isLoaded
                })
        }

        /**
         * The details section is expanded only when "repetition" is explicitly true. For a task
         * that is read-only, owned, collaborative or shared by the user, a tap does nothing unless
         * it is an imported read-only event, which goes to the calendar listener. Other tasks
         * expand on the first tap, and the whole list is redrawn. A tap on an expanded task goes
         * to taskNameClickListener. Both steps are skipped while isAnimating is set.
         */
        private fun bindTaskExpandedState(context: Context, task: Task) {
            val cardView = binding.root
            cardView.updateExpanded(
                task.cardViewParams["repetition"] == true,
                R.id.details_container
            )
            itemView.setOnClickListener {
                if (task.isReadOnly || task.isOwner || task.isCollaborator || task.isSharedByMe) {
                    if (task.importedEvent && task.isReadOnly) googleEventItemClickListener?.invoke()
                } else if (!isAnimating) {
                    if (!task.showDetailedView) {
                        task.showDetailedView = true
                        notifyDataSetChanged()
                    } else taskNameClickListener?.invoke(task)
                }
            }
        }

        /**
         * Color coding applies only in the flavor compared here. In other flavors the button's
         * visibility is left as the layout or the previous bind set it.
         */
        private fun bindTaskColorCoding(context: Context, task: Task) {
            if (ApplicationUtil.flavor == "GoalsWizard") {
                if (!task.pickedColor.isNullOrEmpty()) {
                    btColorCoding.isVisible = true
                    val color = colors[task.pickedColor!!.toInt() - 1]
                    btColorCoding.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                } else btColorCoding.isVisible = false
            }
        }

        /**
         * A completed card is flat and transparent with the shared rounded outline and the
         * completed border. An open card takes one border in this order: the daily-ritual border
         * on the Today tab, then the picked color in the flavor compared below, then the high or
         * highest border by priority.
         */
        private fun bindTaskBackground(context: Context, task: Task) {
            border.isVisible = true
            if (task.isCompleted) {
                binding.root.run {
                    cardElevation = 0f
                    setCardBackgroundColor(Color.TRANSPARENT)
                    outlineProvider = this@TaskAdapter.outlineProvider
                }
                border.background =
                    ContextCompat.getDrawable(context, R.drawable.completed_task_background)
            } else {
                // Elevation, background and the default outline are restored first, resetting
                // the flat completed look a recycled holder may still carry.
                binding.root.run {
                    cardElevation =
                        context.resources.getDimensionPixelSize(R.dimen.card_elevation)
                            .toFloat()
                    setCardBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.read_only_item_background_color
                        )
                    )
                    outlineProvider = defaultOutlineProvider
                }
                if (task.isDailyRoutine && isTodayTab)
                    border.background =
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.today_daily_ritual_task_background
                        )
                else if (!task.pickedColor.isNullOrEmpty() && ApplicationUtil.flavor == "ProductivityWizard") {
                    // The picked color tints whatever drawable the border already holds, including
                    // one left by a previous bind of this holder.
                    val color = colors[task.pickedColor!!.toInt() - 1]
                    border.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                } else {
                    when (task.priorityLevel) {
                        PriorityType.High ->
                            border.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.today_high_task_background
                                )
                        PriorityType.Highest ->
                            border.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.today_highest_task_background
                                )
                        // A normal-priority card hides the border.
                        else -> border.isVisible = false
                    }
                }
            }
        }

        /**
         * Footer styling is shared with occurrence rows through setBackground, driven here by the
         * task's own completion.
         */
        private fun bindTaskFooterBackground(task: Task) {
            setBackground(task, task.isCompleted, footerContainer)
        }

        /**
         * Runs only on the habits tab. There the title's start margin is set to 160 pixels and the
         * category icon is picked from habitTypeId 1 to 8, with any other id getting the generic
         * icon. On other tabs the habit icon's visibility is not touched.
         */
        private fun bindHabitIcon(task: Task) {
            if (isHabitsAndRoutinesTab) {
                ibHabitIcon.isVisible = true
                val layoutParams = tvTitle.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.apply {
                    marginStart = 160
                    topMargin = topMargin
                    marginEnd = marginEnd
                    bottomMargin = bottomMargin
                }
                when (task.habitTypeId) {
                    1L -> ibHabitIcon.setImageResource(R.drawable.ic_work_career)
                    2L -> ibHabitIcon.setImageResource(R.drawable.ic_health_wellness)
                    3L -> ibHabitIcon.setImageResource(R.drawable.ic_love_relationships)
                    4L -> ibHabitIcon.setImageResource(R.drawable.ic_money_finances)
                    5L -> ibHabitIcon.setImageResource(R.drawable.ic_family_friends)
                    6L -> ibHabitIcon.setImageResource(R.drawable.ic_spirituality_faith)
                    7L -> ibHabitIcon.setImageResource(R.drawable.ic_lifestyle_icon)
                    8L -> ibHabitIcon.setImageResource(R.drawable.ic_personal_growth)
                    else -> ibHabitIcon.setImageResource(R.drawable.ic_other_habit)
                }
            }
        }

        /**
         * The checkbox shows for every non-recurring task and, on the Today tab, for daily
         * routines. The first matching state picks the image: completed, on hold, missed, highest,
         * high, then plain gray. For example, a completed highest-priority task shows the
         * completed box.
         */
        private fun bindTaskIcon(task: Task) {
            val canShowIcon =
                (task.isDailyRoutine && isTodayTab) || !task.isRecurring
            ibIcon.isVisible = canShowIcon
            if (canShowIcon) {
                ibIcon.setImageResource(
                    when {
                        task.isCompleted -> R.drawable.ic_checkbox_completed
                        task.isOnHold -> R.drawable.ic_checkbox_gray
                        task.isMissedToDo -> R.drawable.ic_checkbox_red
                        task.priorityLevel == PriorityType.Highest -> R.drawable.ic_checkbox_high_priority
                        task.priorityLevel == PriorityType.High -> R.drawable.ic_checkbox_high
                        else -> R.drawable.ic_checkbox_gray
                    }
                )
            }
        }

        /**
         * Strike-through applies to completed items that are non-recurring or, on the Today tab,
         * daily routines. Otherwise the flags are replaced with LINEAR_TEXT_FLAG alone, which
         * clears a strike left by a recycled row. For color, hasImage wins, then completed or
         * on-hold text_light, then white once an image has loaded.
         */
        private fun bindTaskTitle(context: Context, task: Task) {
            val title = task.name
            val isDailyRitualCompleted =
                (task.isCompleted && isTodayTab && task.isDailyRoutine) ||
                        (task.isCompleted && !task.isRecurring)
            tvTitle.paintFlags = if (isDailyRitualCompleted) {
                tvTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else Paint.LINEAR_TEXT_FLAG
            val fontStyle = if (isDailyRitualCompleted || task.isOnHold)
                ResourcesCompat.getFont(context, R.font.sf_pro_display_medium)
            else
                ResourcesCompat.getFont(context, R.font.sf_pro_text_medium)

            val textColor = when {
                task.hasImage -> ContextCompat.getColor(context, R.color.white_80)
                isDailyRitualCompleted || task.isOnHold -> ContextCompat.getColor(
                    context,
                    R.color.text_light
                )
                else ->
                    ContextCompat.getColor(
                        context,
                        if (task.isImageLoaded) R.color.white else R.color.rv_item_title_text_color
                    )
            }
            tvTitle.text = title?.setTextAppearance(fontStyle, textColor)
        }

        /**
         * An explicit false for "note" hides the subtitle. Otherwise it shows only when notes are
         * non-empty. HTML notes are parsed with compact mode from API 24 and with the
         * single-argument overload before that. Completed or on-hold styling takes precedence over
         * the image-loaded color.
         */
        private fun bindTaskSubtitle(context: Context, task: Task) {
            if (task.cardViewParams["note"] == false) {
                tvSubtitle.isVisible = false
                return
            }
            tvSubtitle.isVisible = true
            val notes = task.notes
            tvSubtitle.isVisible = !notes.isNullOrEmpty()
            val text: CharSequence? = if (notes != null && notes.isHTML())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Html.fromHtml(
                        notes,
                        Html.FROM_HTML_MODE_COMPACT
                    )
                else Html.fromHtml(notes)
            else notes
            tvSubtitle.text = text?.setTextAppearance(
                null,
                when {
                    task.isCompleted || task.isOnHold -> ContextCompat.getColor(
                        context,
                        R.color.bali_hai
                    )
                    task.isImageLoaded ->
                        ContextCompat.getColor(context, R.color.white_80)
                    else ->
                        ContextCompat.getColor(context, R.color.rv_item_title_text_color)
                }
            )
        }

        /**
         * The start margin is given in dp and converted to pixels: 8 dp for recurring tasks and 44
         * dp for all others.
         */
        private fun bindTaskChips(context: Context, task: Task) {
            val spacing = if (task.isRecurring) 8f else 44f
            bindChip(context, task, task.isCompleted, convertDpToPixel(spacing, context).toInt())
        }

        /**
         * Recurring tasks show their repetition text with an icon that is gray when completed or
         * on hold, priority-colored when high, and otherwise set by activity type. One-time tasks
         * get an icon from the first matching rule: completed, highest, high, missed, past or
         * current date, then a future or missing date in blue.
         */
        private fun bindTaskLabel1(context: Context, task: Task) {
            if (task.isRecurring) {
                val drawableLeft = when {
                    task.isCompleted || task.isOnHold -> {
                        if (task.activityType == ActivityType.Habit) R.drawable.ic_habit_one_time_gray else R.drawable.ic_recurring_gray
                    }
                    task.priorityLevel == PriorityType.Highest -> R.drawable.ic_highest
                    task.priorityLevel == PriorityType.High -> R.drawable.ic_high
                    task.activityType == ActivityType.Habit -> R.drawable.ic_habit_one_time_gray
                    else -> R.drawable.ic_recurring_gray
                }
                tvFooterLabel1.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0)
                tvFooterLabel1.text = task.repetitionText2.setTextAppearance(
                    null,
                    when {
                        task.hasImage -> ContextCompat.getColor(context, R.color.white_80)
                        task.isOnHold -> ContextCompat.getColor(context, R.color.bali_hai)
                        else -> ContextCompat.getColor(context, R.color.rv_item_date_text_color)
                    }
                )
            } else {
                val drawableLeft = when {
                    task.isCompleted -> R.drawable.ic_todo_completed
                    task.priorityLevel == PriorityType.Highest -> R.drawable.ic_highest
                    task.priorityLevel == PriorityType.High -> R.drawable.ic_high
                    task.isMissedToDo -> R.drawable.ic_todo_red
                    task.date != null -> {
                        val date = task.date ?: return
                        // removeTime gives the start of today, so any date at or before that
                        // instant gets the completed icon, and a later date gets the blue one.
                        if (date <= Date().removeTime()) R.drawable.ic_todo_completed
                        else R.drawable.ic_todo_blue
                    }
                    else -> R.drawable.ic_todo_blue
                }
                tvFooterLabel1.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0)
                // On the Today tab the date is left blank. Elsewhere today's date prints as
                // "Today" and any other date as abbreviated month, day and four-digit year. A
                // missing date prints nothing.
                if (isTodayTab) {
                    tvFooterLabel1.text = ""
                } else {
                    val dateString = task.date?.let { date ->
                        (if (date.isToday()) "Today" else date.toStringFormat("MMM d, yyyy"))
                            .setTextAppearance(
                                null,
                                when {
                                    task.isCompleted || task.isOnHold -> ContextCompat.getColor(
                                        context,
                                        R.color.bali_hai
                                    )
                                    else -> ContextCompat.getColor(
                                        context,
                                        R.color.rv_item_date_text_color
                                    )
                                }
                            )
                    }
                    tvFooterLabel1.text = dateString ?: ""
                }
            }
        }

        /**
         * The duration icon and text appear only for a positive duration on a task that is not
         * all-day. Otherwise both are cleared, so a recycled row shows neither.
         */
        private fun bindTaskLabel2(context: Context, task: Task) {
            val drawableLeft =
                if (task.duration > 0 && !task.isAllDay) when {
                    task.isCompleted -> R.drawable.ic_duration_completed
                    task.priorityLevel == PriorityType.Highest -> R.drawable.ic_duration_orange
                    task.priorityLevel == PriorityType.High -> R.drawable.ic_duration_high
                    else -> R.drawable.ic_duration_completed
                } else 0
            tvFooterLabel2.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0)
            tvFooterLabel2.text =
                if (task.duration > 0 && !task.isAllDay) {
                    task.getDuration().setTextAppearance(
                        null,
                        when {
                            task.hasImage -> ContextCompat.getColor(context, R.color.white_80)
                            task.isCompleted || task.isOnHold -> ContextCompat.getColor(
                                context,
                                R.color.bali_hai
                            )
                            else -> ContextCompat.getColor(context, R.color.rv_item_date_text_color)
                        }
                    )
                } else ""
        }

        /**
         * Later rules overwrite earlier ones. The formatted time comes first, then the first day
         * part when there is no time, then "All Day", then "Ends: <end time>" for a multi-day item
         * whose end falls on the same day as targetDate. For example, an all-day multi-day item
         * ending on the target day shows the "Ends:" text.
         */
        private fun bindTaskLabel3(context: Context, task: Task) {
            val timeDate = task.safeTime?.toTime()
            var time = timeDate?.toDisplayTimeString(context)
            if (time.isNullOrEmpty() && task.dayParts.isNotEmpty()) time = task.dayParts.first()
            if (task.isAllDayActivity || task.isAllDayOneTime(targetDate)) time = "All Day"
            val endDateTime = task.endDateTimeMulti

            if (task.isMultiDay && endDateTime?.day() == targetDate?.day()) {
                time = "Ends: ${endDateTime?.toDisplayTimeString(context)}"
            }
            tvFooterLabel3.text =
                if (!time.isNullOrEmpty()) time.setTextAppearance(
                    null,
                    when {
                        task.hasImage -> ContextCompat.getColor(context, R.color.white_80)
                        task.isCompleted || task.isOnHold -> ContextCompat.getColor(
                            context,
                            R.color.bali_hai
                        )
                        else -> ContextCompat.getColor(context, R.color.rv_item_date_text_color)
                    }
                )
                else ""

            // The clock icon follows the text, so an empty time clears both. Its color comes from
            // the first match: completed, highest, high, then plain.
            val drawableLeft =
                if (!time.isNullOrEmpty()) {
                    when {
                        task.isCompleted -> R.drawable.ic_time_completed
                        task.priorityLevel == PriorityType.Highest -> R.drawable.ic_time_orange
                        task.priorityLevel == PriorityType.High -> R.drawable.ic_time_high
                        else -> R.drawable.ic_time_completed
                    }
                } else 0
            tvFooterLabel3.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0)

        }

        /**
         * Resets the bar before the subtask or subroutine step decides whether to show it.
         */
        private fun bindTaskProgressBar() {
            progress.visibility = View.INVISIBLE
        }

        /**
         * Max is the number of subtasks and the fill counts those whose isCompleted is set.
         * Example: 4 subtasks with 3 completed fills 3 of 4.
         */
        private fun bindSubTaskProgress(context: Context, task: Task) {
            if (task.subTasksList.size > 0) {
                progress.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.progress_bar_background_green)
                progress.max = task.subTasksList.size
                val completedCount = task.subTasksList.count { it.isCompleted }
                progress.progress = completedCount
                progress.isVisible = true
            } else {
                progress.visibility = View.INVISIBLE
            }
        }

        /**
         * The enabled state, menu and background are reset first, because a recycled holder may
         * carry read-only changes. Exactly one badge branch applies, checked in this order:
         * read-only, owned and shared with the user, collaborator, shared by the user, then an
         * imported event with a calendar id. A read-only task loses its menu and checkbox. The
         * final branch shows the checkbox again for non-recurring tasks.
         */
        private fun bindTaskAccess(context: Context, task: Task) {
            itemView.isEnabled = true
            ibOptionsMenu.visibility = View.VISIBLE
            containerRoot.background =
                ContextCompat.getDrawable(
                    context,
                    if (task.isCompleted) R.drawable.today_completed_item_background else R.drawable.edit_text_x_background_focused
                )
            if (task.isReadOnly) {
                activityStatus.text =
                    context.getString(if (task.importedEvent) R.string.google else R.string.shared)
                activityStatus.isVisible = true
                ibOptionsMenu.visibility = View.GONE
                ibIcon.visibility = View.GONE
                activityStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mystic)
                containerRoot.background =
                    ContextCompat.getDrawable(context, R.drawable.status_background)
            } else if (task.isOwner && task.isSharedWithMe) {
                activityStatus.text = context.getString(R.string.assigned)
                activityStatus.isVisible = true
                activityStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.scotch_mist)
            } else if (task.isCollaborator) {
                activityStatus.text = context.getString(R.string.collaborating)
                activityStatus.isVisible = true
                activityStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mabel)
            } else if (task.isSharedByMe) {
                activityStatus.text = context.getString(R.string.owner)
                activityStatus.isVisible = true
                activityStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mabel)
            } else {
                val isGoogle = !task.googleCalendarEventId.isNullOrEmpty()
                activityStatus.isVisible = task.importedEvent && isGoogle
                if (activityStatus.isVisible)
                    activityStatus.text = context.getString(R.string.google)
                ibOptionsMenu.visibility = View.VISIBLE
                if (!task.isRecurring) ibIcon.visibility = View.VISIBLE
                containerRoot.background =
                    ContextCompat.getDrawable(
                        context,
                        if (task.isCompleted) R.drawable.today_completed_item_background else R.drawable.edit_text_x_background_focused
                    )
            }
            // Tapping the badge always opens the share dialog for this task, even when the badge
            // is hidden.
            activityStatus.setOnClickListener {
                OpenDialog.openShareItemDialog(task, shareItemClickListener)
            }
        }

        /**
         * An occurrence without a task returns before any view is touched, so the card keeps its
         * recycled content apart from the click handlers set in bind. The order matches bindTask:
         * the access step follows the icon step, and the image load comes last, so its callback
         * can restyle text the earlier steps set.
         */
        private fun bindOccurrence(context: Context, taskOccurrence: TaskOccurrence) {
            val task = taskOccurrence.task ?: return
            bindOccurrenceExpandedState(context, task, taskOccurrence)
            bindOccurrenceBackground(context, task, taskOccurrence)
            bindOccurrenceFooterBackground(task, taskOccurrence)
            bindOccurrenceIcon(task, taskOccurrence)
            bindOccurrenceTitle(context, task, taskOccurrence)
            bindOccurrenceSubtitle(context, task, taskOccurrence)
            bindOccurrenceChips(context, task, taskOccurrence)
            bindOccurrenceLabel1(context, task, taskOccurrence)
            bindOccurrenceLabel2(context, task, taskOccurrence)
            bindOccurrenceLabel3(context, task, taskOccurrence)
            bindOccurrenceSubTasks(context, task, taskOccurrence)
            bindOccurrenceProgress(context, task, taskOccurrence)
            bindOccurrenceAccess(context, task, taskOccurrence)
            bindOccurrenceTargetAndStartActivity(context, task, taskOccurrence)
            bindOccurrenceImage(context, task, taskOccurrence)
        }

        /**
         * Expansion here reads the occurrence's own card parameters, while the tap rules use the
         * parent task. The first tap marks both the task and the occurrence as detailed before
         * redrawing the list.
         */
        private fun bindOccurrenceExpandedState(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            val cardView = binding.root
            cardView.updateExpanded(
                taskOccurrence.cardViewParams["repetition"] == true,
                R.id.details_container
            )
            itemView.setOnClickListener {
                if (task.isReadOnly || task.isOwner || task.isCollaborator || task.isSharedByMe) {
                    if (task.importedEvent && task.isReadOnly) googleEventItemClickListener?.invoke()
                } else if (!isAnimating) {
                    if (!task.showDetailedView) {
                        task.showDetailedView = true
                        taskOccurrence.showDetailedView = true
                        notifyDataSetChanged()
                    } else taskNameClickListener?.invoke(task)
                }
            }
        }

        /**
         * Completed occurrences get the same flat transparent look as completed tasks. Completion
         * is read from the occurrence, while color and priority come from the task.
         */
        private fun bindOccurrenceBackground(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            border.isVisible = true
            if (taskOccurrence.isCompleted) {
                val cardView = binding.root
                cardView.run {
                    cardElevation = 0f
                    setCardBackgroundColor(Color.TRANSPARENT)
                    outlineProvider = this@TaskAdapter.outlineProvider
                }
                border.background =
                    ContextCompat.getDrawable(context, R.drawable.completed_task_background)
            } else {
                binding.root.run {
                    cardElevation =
                        context.resources.getDimensionPixelSize(R.dimen.card_elevation)
                            .toFloat()
                    // Unlike Task rows, an occurrence card is plain white, and no daily-routine
                    // border applies.
                    setCardBackgroundColor(Color.WHITE)
                    outlineProvider = defaultOutlineProvider
                }
                if (!task.pickedColor.isNullOrEmpty() && ApplicationUtil.flavor == "ProductivityWizard") {
                    val color = colors[task.pickedColor!!.toInt() - 1]
                    border.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                } else {
                    when (task.priorityLevel) {
                        PriorityType.High ->
                            border.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.today_high_task_background
                                )
                        PriorityType.Highest ->
                            border.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.today_highest_task_background
                                )
                        else -> border.isVisible = false
                    }
                }
            }
        }

        private fun bindOccurrenceFooterBackground(task: Task, taskOccurrence: TaskOccurrence) {
            setBackground(task, taskOccurrence.isCompleted, footerContainer)
        }

        /**
         * The icon is made visible only for non-recurring tasks and is never hidden here. For
         * recurring rows it keeps its earlier visibility until the access step. The image checks
         * occurrence completion first, then a missed occurrence, then task priority.
         */
        private fun bindOccurrenceIcon(task: Task, taskOccurrence: TaskOccurrence) {
            if (!task.isRecurring) ibIcon.visibility = View.VISIBLE
            ibIcon.setImageResource(
                when {
                    taskOccurrence.isCompleted -> R.drawable.ic_checkbox_completed
                    taskOccurrence.isMissed -> R.drawable.ic_checkbox_red
                    task.priorityLevel == PriorityType.Highest -> R.drawable.ic_checkbox_high_priority
                    task.priorityLevel == PriorityType.High -> R.drawable.ic_checkbox_high
                    else -> R.drawable.ic_checkbox_gray
                }
            )
        }

        /**
         * Strike-through follows the occurrence's completion. For style, a task with an image
         * wins, getting the display font in translucent white, then a completed occurrence with
         * light text, then the regular font.
         */
        private fun bindOccurrenceTitle(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            val title = task.name
            tvTitle.paintFlags = if (taskOccurrence.isCompleted) {
                tvTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else Paint.LINEAR_TEXT_FLAG

            tvTitle.text = when {
                task.hasImage -> title?.setTextAppearance(
                    ResourcesCompat.getFont(
                        context,
                        R.font.sf_pro_display_medium
                    ),
                    ContextCompat.getColor(context, R.color.white_80)
                )

                taskOccurrence.isCompleted ->
                    title?.setTextAppearance(
                        ResourcesCompat.getFont(
                            context,
                            R.font.sf_pro_display_medium
                        ),
                        ContextCompat.getColor(context, R.color.text_light)
                    )
                else -> title?.setTextAppearance(
                    ResourcesCompat.getFont(context, R.font.sf_pro_text_medium),
                    ContextCompat.getColor(
                        context,
                        if (task.isImageLoaded) R.color.white else R.color.rv_item_title_text_color
                    )
                )
            }
        }

        /**
         * The occurrence's own note wins when it is non-empty, and the task notes serve as a
         * fallback. Unlike the task subtitle, an image on the task takes precedence over completed
         * styling here.
         */
        private fun bindOccurrenceSubtitle(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            if (taskOccurrence.cardViewParams["note"] == false) {
                tvSubtitle.isVisible = false
                return
            }
            tvSubtitle.isVisible = true
            val occurrenceNote =
                if (taskOccurrence.note.isNullOrEmpty()) task.notes else taskOccurrence.note
            tvSubtitle.isVisible = !occurrenceNote.isNullOrEmpty()
            val notes: CharSequence? = if (occurrenceNote != null && occurrenceNote.isHTML())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Html.fromHtml(
                        occurrenceNote,
                        Html.FROM_HTML_MODE_COMPACT
                    )
                else Html.fromHtml(occurrenceNote)
            else occurrenceNote
            tvSubtitle.text = notes?.setTextAppearance(
                null,
                when {
                    task.hasImage -> ContextCompat.getColor(context, R.color.white_80)
                    taskOccurrence.isCompleted ->
                        ContextCompat.getColor(context, R.color.text_light)
                    task.isImageLoaded ->
                        ContextCompat.getColor(context, R.color.white_80)
                    else ->
                        ContextCompat.getColor(context, R.color.rv_item_title_text_color)
                }
            )
        }

        /**
         * Occurrence chips always use the 44 dp start margin, whether or not the task is
         * recurring.
         */
        private fun bindOccurrenceChips(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            val startMargin = convertDpToPixel(44f, context)
            bindChip(context, task, taskOccurrence.isCompleted, startMargin.toInt())
        }

        private fun bindOccurrenceLabel1(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            val drawableLeft = when {
                taskOccurrence.isCompleted || task.isOnHold -> {
                    if (task.activityType == ActivityType.Habit) R.drawable.ic_habit_one_time_gray else R.drawable.ic_recurring_gray
                }
                task.priorityLevel == PriorityType.Highest -> R.drawable.ic_highest
                task.priorityLevel == PriorityType.High -> R.drawable.ic_high
                task.activityType == ActivityType.Habit -> R.drawable.ic_habit_one_time_gray
                else -> R.drawable.ic_recurring_gray
            }
            tvFooterLabel1.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0)
            // On the Today tab the completion count is prefixed only when it is positive and the
            // task repeats more than once. Example: completionCount 2 and safeRepeatCount 3 give
            // "2/" before the repetition text. A missing task counts as a repeat count of 1, so no
            // prefix is added.
            val hasRepeatCount = isTodayTab && taskOccurrence.completionCount > 0
            val prefix = if (hasRepeatCount && (taskOccurrence.task?.safeRepeatCount
                    ?: 1) > 1
            ) "${taskOccurrence.completionCount}/" else ""
            val text = "$prefix${task.repetitionText2}"
            tvFooterLabel1.text = text.setTextAppearance(
                null,
                when {
                    task.hasImage -> ContextCompat.getColor(context, R.color.white_80)
                    task.isOnHold -> ContextCompat.getColor(context, R.color.bali_hai)
                    else -> ContextCompat.getColor(context, R.color.rv_item_date_text_color)
                }
            )
        }

        private fun bindOccurrenceLabel2(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            val drawableLeft =
                if (task.duration > 0 && !task.isAllDay) when {
                    taskOccurrence.isCompleted -> R.drawable.ic_duration_completed
                    task.priorityLevel == PriorityType.Highest -> R.drawable.ic_duration_orange
                    task.priorityLevel == PriorityType.High -> R.drawable.ic_duration_high
                    else -> R.drawable.ic_duration_completed
                } else 0
            tvFooterLabel2.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0)
            tvFooterLabel2.text =
                if (task.duration > 0 && !task.isAllDay) {
                    task.getDuration().setTextAppearance(
                        null,
                        when {
                            task.hasImage -> ContextCompat.getColor(context, R.color.white_80)
                            taskOccurrence.isCompleted || task.isOnHold -> ContextCompat.getColor(
                                context,
                                R.color.bali_hai
                            )
                            else -> ContextCompat.getColor(context, R.color.rv_item_date_text_color)
                        }
                    )
                } else ""
        }

        private fun bindOccurrenceLabel3(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            // The clock icon appears only when the occurrence has a display time or is all-day.
            // Its color is chosen by completion, then priority, which mirrors the task label.
            val time = taskOccurrence.getOccurrenceTime(context)
            val labelText = getTextTime(context, task, taskOccurrence.isCompleted, time)
            val drawableLeft =
                when {
                    (taskOccurrence.occurrenceDisplayTimeIsNotNull() || taskOccurrence.isAllDayActivity()) && taskOccurrence.isCompleted -> R.drawable.ic_time_completed
                    (taskOccurrence.occurrenceDisplayTimeIsNotNull() || taskOccurrence.isAllDayActivity()) && task.priorityLevel == PriorityType.Highest -> R.drawable.ic_time_orange
                    (taskOccurrence.occurrenceDisplayTimeIsNotNull() || taskOccurrence.isAllDayActivity()) && task.priorityLevel == PriorityType.High -> R.drawable.ic_time_high
                    (taskOccurrence.occurrenceDisplayTimeIsNotNull() || taskOccurrence.isAllDayActivity()) -> R.drawable.ic_time_completed

                    else -> 0
                }
            tvFooterLabel3.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0)
            tvFooterLabel3.text = labelText
        }

        /**
         * Color precedence is image, then completed or on hold, then the default date color.
         */
        private fun getTextTime(
            context: Context,
            task: Task,
            isCompleted: Boolean,
            time: String
        ) = time.setTextAppearance(
            null,
            when {
                task.hasImage -> ContextCompat.getColor(context, R.color.white_80)
                isCompleted || task.isOnHold -> ContextCompat.getColor(
                    context,
                    R.color.bali_hai
                )
                else -> ContextCompat.getColor(context, R.color.rv_item_date_text_color)
            }
        )

        /**
         * Unlike tasks, an occurrence always shows "done/total". A subtask counts as done under
         * the same three rules as in bindSubTask. The nested adapter gets the occurrence's
         * subtasks with the parent task, and the holder reuses the adapter built by whichever bind
         * created it first.
         */
        private fun bindOccurrenceSubTasks(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            val hasSubTasks = taskOccurrence.subTasks.size > 0
            tvSubTaskCount.isVisible = hasSubTasks
            if (hasSubTasks) {
                val count = taskOccurrence.subTasks.filter { subTask ->
                    subTask.status == "Completed" ||
                            subTask.parentOccurrence?.isCompleted ?: false || taskOccurrence.isCompleted
                }.size
                val subTaskCount =
                    "$count/${taskOccurrence.subTasks.size} ${context.getString(R.string.sub_tasks)} " +
                            context.getString(R.string.done)
                tvSubTaskCount.text = subTaskCount.setTextAppearance(
                    null,
                    if (!task.isImageLoaded) ContextCompat.getColor(context, R.color.subtitle_dark)
                    else ContextCompat.getColor(context, R.color.white_60)
                )
            }
            subTaskRV.visibility = View.VISIBLE
            subRoutineRV.visibility = View.GONE
            if (subTaskRV.adapter == null) {
                val layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
                val adapter = SubTaskAdapter(listener)
                subTaskRV.layoutManager = layoutManager
                subTaskRV.isNestedScrollingEnabled = false
                adapter.setData(taskOccurrence.subTasks, task)
                subTaskRV.adapter = adapter
            } else (subTaskRV.adapter as? SubTaskAdapter)?.let {
                it.setData(taskOccurrence.subTasks, task)
                it.notifyDataSetChanged()
            }
            if (taskOccurrence.cardViewParams["subs"] == false) {
                subTaskRV.isVisible = false
                subRoutineRV.isVisible = false
            }
        }

        /**
         * The bar shows only for an open occurrence that repeats more than once a day and has no
         * numeric target. Its drawable goes by highest priority, high priority, missed, then
         * green.
         */
        private fun bindOccurrenceProgress(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            if (taskOccurrence.repeatsMoreThanOncePerDay &&
                !taskOccurrence.isCompleted &&
                !showTarget(task)
            ) {
                progress.progressDrawable =
                    ContextCompat.getDrawable(
                        context, when {
                            task.priorityLevel == PriorityType.Highest -> {
                                R.drawable.progress_bar_background_orange
                            }
                            task.priorityLevel == PriorityType.High -> {
                                R.drawable.progress_bar_background_high
                            }
                            taskOccurrence.isMissed -> {
                                R.drawable.progress_bar_background_red
                            }
                            else -> {
                                R.drawable.progress_bar_background_green
                            }
                        }
                    )
                // Each daily repetition counts as one unit per subtask, or one unit when there are
                // none. Example: perDayFrequency 3 and 2 subtasks give max 6, and one finished
                // repetition plus one completed subtask gives 1 × 2 + 1 = 3.
                val count = if (task.subTasksList.size > 0) task.subTasksList.size else 1
                progress.max = taskOccurrence.perDayFrequency * count
                val completedCount = taskOccurrence.subTasks.count { it.isCompleted }
                progress.progress =
                    taskOccurrence.completionCount * count + completedCount
                progress.isVisible = true
            } else {
                progress.visibility = View.INVISIBLE
            }
        }

        private fun bindOccurrenceAccess(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            // The menu, the enabled state and the plain background are set first, and the
            // read-only branch changes them again.
            ibOptionsMenu.isVisible = true
            itemView.isEnabled = true
            containerRoot.background =
                ContextCompat.getDrawable(
                    context,
                    if (taskOccurrence.isCompleted) R.drawable.today_completed_item_background else R.drawable.edit_text_x_background_focused
                )
            // Unlike the task version, a read-only occurrence also disables its item view.
            if (task.isReadOnly) {
                itemView.isEnabled = false
                activityStatus.isVisible = true
                activityStatus.text =
                    context.getString(if (task.importedEvent) R.string.google else R.string.shared)
                ibOptionsMenu.visibility = View.GONE
                ibIcon.visibility = View.GONE
                activityStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mystic)
                containerRoot.background =
                    ContextCompat.getDrawable(context, R.drawable.status_background)
            } else if (task.isOwner && task.isSharedWithMe) {
                activityStatus.text = context.getString(R.string.assigned)
                activityStatus.isVisible = true
                activityStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.scotch_mist)
            } else if (task.isCollaborator) {
                activityStatus.text = context.getString(R.string.collaborating)
                activityStatus.isVisible = true
                activityStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mabel)
            } else if (task.isSharedByMe) {
                activityStatus.text = context.getString(R.string.owner)
                activityStatus.isVisible = true
                activityStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mabel)
            } else {
                val isGoogle = !task.googleCalendarEventId.isNullOrEmpty()
                activityStatus.isVisible = task.importedEvent && isGoogle
                if (activityStatus.isVisible)
                    activityStatus.text = context.getString(R.string.google)
                if (!task.isRecurring) ibIcon.visibility = View.VISIBLE
                containerRoot.background =
                    ContextCompat.getDrawable(
                        context,
                        if (taskOccurrence.isCompleted) R.drawable.today_completed_item_background else R.drawable.edit_text_x_background_focused
                    )
            }
            activityStatus.setOnClickListener {
                OpenDialog.openShareItemDialog(task, shareItemClickListener)
            }
        }

        /**
         * Elapsed seconds come from the occurrence's result string, parsed as a double and
         * truncated, so "90.6" becomes 90. A missing or zero result falls back to the task's
         * targetValue. On the Today tab at most one of the target and start-activity views is
         * visible.
         */
        private fun bindOccurrenceTargetAndStartActivity(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            val isShowTarget = showTarget(task)
            var startActivityInSeconds = 0
            if (!taskOccurrence.result.isNullOrEmpty() && taskOccurrence.result != null) startActivityInSeconds =
                taskOccurrence.result!!.toDouble().toInt()
            if (startActivityInSeconds == 0) startActivityInSeconds = task.targetValue.toInt()
            val showStartActivityView = showStartActivityView(task, startActivityInSeconds)
            if (isTodayTab) {
                val targetContainer = binding.targetContainer
                val targetViewContainer = binding.targetViewContainer
                val targetValue = binding.targetValue
                val startActivityContainer = binding.startActivityContainer
                val startActivityViewContainer = binding.startActivityViewContainer
                val startActivityValue = binding.startActivityValue

                targetContainer.isVisible = isShowTarget
                startActivityContainer.isVisible = showStartActivityView && isShowTarget.not()

                if (isShowTarget) {
                    // The bar fills with today's result over the target, clamped to 0..1. A
                    // missing result counts as 0 and a missing target as 1. Example: 3 of 4 gives
                    // 0.75. Above 10 both numbers are truncated, as in "12 / 20". Up to 10 the
                    // current value goes through decimalTrackHabit and a whole target drops its
                    // decimals.
                    val current = taskOccurrence.dailyResult ?: 0.0
                    val of = task.numericalTarget ?: 1.0
                    var progress = (current / of).toFloat()
                    if (progress > 1) progress = 1f
                    else if (progress < 0) progress = 0f
                    targetViewContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        matchConstraintPercentWidth = progress
                    }
                    val targetResult = if (of > 10) {
                        current.toLong().toString() + " / " + of.toLong().toString()
                    } else {
                        val currentText = decimalTrackHabit(current)
                        val targetText = if (of % 1 == 0.0) of.toInt() else decimalTrackHabit(of)
                        "$currentText / $targetText"
                    }
                    val textColor = if (task.hasImage) {
                        ContextCompat.getColor(context, R.color.white_80)
                    } else
                        ContextCompat.getColor(
                            context,
                            if (task.isImageLoaded) R.color.white else R.color.target_value_text_color
                        )
                    targetValue.text =
                        "$targetResult ${task.unitName}".setTextAppearance(
                            null,
                            textColor
                        )
                    targetContainer.setOnClickListener {
                        targetStartActivityClickListener?.targetClickListener(
                            task,
                            taskOccurrence
                        )
                    }
                } else if (showStartActivityView) {
                    val durationInSeconds = (taskOccurrence.task?.duration ?: 0) * 60
                    var progress = if (durationInSeconds > 0) {
                        startActivityInSeconds.toFloat() / durationInSeconds
                    } else {
                        0f
                    }
                    if (progress > 1) progress = 1f
                    else if (progress < 0) progress = 0f
                    startActivityViewContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        matchConstraintPercentWidth = progress
                    }
                    startActivityValue.text =
                        "${getTodayItemStartActivityTimeString(startActivityInSeconds)} / ${
                            getTodayItemStartActivityTimeString(
                                durationInSeconds
                            )
                        }"
                    startActivityContainer.setOnClickListener {
                        // The start-activity listener receives the occurrence rather than the
                        // task, and the target listener receives both.
                        targetStartActivityClickListener?.startActivityClickListener(taskOccurrence)
                    }
                }
                val areEmptyCardParams = task.cardViewParams["progress"] == false
                if (areEmptyCardParams) {
                    targetContainer.isVisible = false
                    startActivityContainer.isVisible = false
                }
            } else {
                // Same rules as the task version: the view needs an explicit true for "progress",
                // and the background depends on "repetition".
                val targetContainer = binding.targetContainerRoutinesPage
                val targetValue = binding.targetValueRoutinesPage
                targetContainer.isVisible =
                    isShowTarget && task.cardViewParams["progress"] == true
                if (isShowTarget) {
                    val numericalTarget = task.numericalTarget ?: 0.0
                    val result = if (numericalTarget > 10) {
                        "${numericalTarget.toLong()} ${task.unitName}"
                    } else {
                        val res = if (numericalTarget % 1 == 0.0) {
                            numericalTarget.toInt()
                        } else {
                            decimalTrackHabit(numericalTarget)
                        }
                        "$res ${task.unitName}"
                    }
                    targetValue.text = result.setTextAppearance(
                        null,
                        if (task.hasImage) {
                            ContextCompat.getColor(context, R.color.white_80)
                        } else
                            ContextCompat.getColor(
                                context,
                                if (task.isImageLoaded) R.color.white else R.color.target_value_text_color
                            )
                    )
                    targetContainer.background =
                        ContextCompat.getDrawable(
                            itemView.context,
                            if (task.cardViewParams["repetition"] == false) R.drawable.target_view_background_shape_corner_bottom else R.drawable.target_view_background_shape_no_radius
                        )
                    targetContainer.setOnClickListener {
                        targetStartActivityClickListener?.targetClickListener(
                            task,
                            taskOccurrence
                        )
                    }
                }
            }
        }

        /**
         * Cancels the previous load, then writes the result onto the parent task and rebinds the
         * occurrence's title, subtitle and subtasks in the matching colors.
         */
        private fun bindOccurrenceImage(
            context: Context,
            task: Task,
            taskOccurrence: TaskOccurrence
        ) {
            taskImageView.cancelImageLoad()
            loadImage(context = context,
                imageFileName = task.imageFile, imageBaseString = task.image,
                imageView = taskImageView,
                onImageLoad = { isLoaded ->
                    task.isImageLoaded = isLoaded
                    bindOccurrenceTitle(context, task, taskOccurrence)
                    bindOccurrenceSubtitle(context, task, taskOccurrence)
                    bindOccurrenceSubTasks(context, task, taskOccurrence)
                    taskBackgroundImageContainer.isVisible = isLoaded
                })
        }

        /**
         * Chips are rebuilt from scratch each bind, so tags from a recycled row never remain. The
         * comma-separated tag string is split and blank pieces are skipped. For example, "a,,b"
         * gives chips "a" and "b", and surrounding spaces are kept. A null tag string adds no
         * chips. The tag area is expanded only when "tags" is explicitly true.
         */
        private fun bindChip(
            context: Context,
            task: Task,
            isCompleted: Boolean,
            marginStart: Int
        ) {
            val layoutParams = chgTag.layoutParams as LinearLayout.LayoutParams
            layoutParams.marginStart = marginStart
            chgTag.layoutParams = layoutParams
            chgTag.removeAllViews()
            val (textColor, background) =
                chipTextAndBackgroundColor(context, isCompleted, task.hasImage, task.isOnHold, false)
            task.tagsDisplayValue?.split(",")?.forEach { tagName ->
                val name = tagName.replace(",", "")
                if (tagName.isNotEmpty() && tagName.isNotBlank()) {
                    val chip =
                        TextView(context, null, R.attr.chipTextViewStyle).apply {
                            this.background = ContextCompat.getDrawable(context, background)
                            setTextColor(ContextCompat.getColor(context, textColor))
                            text = name
                        }
                    chgTag.addView(chip)
                }
            }
            val cardView = binding.root
            cardView.updateExpanded(task.cardViewParams["tags"] == true, R.id.chg_tag_container)
        }
    }

    inner class FooterViewHolder(binding: ListItemFooterUpgradeAccountBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private val tvFooterLabel = binding.footerTv
        /**
         * An empty or null title hides the label. Otherwise the last 20 characters are colored
         * blue, so a 50-character title gets the span over characters 30 to 50.
         */
        fun bind(section: Group) {
            tvFooterLabel.setOnClickListener { footerClickListener() }
            val isEmpty = section.title.isNullOrEmpty()
            tvFooterLabel.isVisible = !isEmpty
            if (!isEmpty) {
                val spannable: Spannable = SpannableString(section.title)
                val foregroundColorSpan =
                    ForegroundColorSpan(Color.BLUE)
                spannable.setSpan(
                    foregroundColorSpan,
                    section.title!!.length - 20,
                    section.title!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                tvFooterLabel.text = spannable
            }
        }
    }


    /**
     * The position is a flat adapter position, resolved to its row object by the base class. A
     * read-only task gets the delete-only menu, a daily routine gets the occurrence menu for its
     * priority, and any other task gets the task priority menu.
     */
    override fun getMenuForPosition(position: Int): Int {
        val any = super.getObject(position)
        return when (any) {
            is Task -> {
                when {
                    any.isReadOnly -> R.menu.swipe_menu_delete
                    any.isDailyRoutine -> getMenuByTaskOccurrencePriority(any)
                    else -> getMenuByTaskPriority(any)
                }
            }
            is TaskOccurrence -> {
                // Read-only occurrences, occurrences without a task, and rows that are neither a
                // Task nor a TaskOccurrence get 0 instead of a menu resource.
                if (any.task?.isReadOnly == true) {
                    0
                } else {
                    any.task?.let { getMenuByTaskOccurrencePriority(it) } ?: 0
                }
            }
            else -> {
                0
            }
        }
    }

    /**
     * Only cards can be dragged. Headers and footers cannot.
     */
    override fun onRowDragEnabled(myViewHolder: RecyclerView.ViewHolder) =
        myViewHolder !is GroupViewHolder && myViewHolder !is FooterViewHolder

    /**
     * A card may be dropped only onto another card whose real position has the same first
     * component as the source. Both positions resolving to null also counts as a match.
     */
    override fun onRowMoveAllowed(
        fromPosition: Int,
        toPosition: Int,
        targetViewHolder: RecyclerView.ViewHolder,
        viewHolder: RecyclerView.ViewHolder,
    ): Boolean =
        !(targetViewHolder is GroupViewHolder || targetViewHolder is FooterViewHolder)
                && getRealPositions(fromPosition)?.first == getRealPositions(toPosition)?.first


    /**
     * Registers six coach-mark targets, three for the Today page and three for the Activities
     * page, on every call. All of them point at the same card, its menu button and its target
     * area, whichever tab the adapter serves.
     */
    internal fun addCoachMarkItems(
        itemView: View,
        ibOptionsMenu: View,
        targetContainer: View
    ) {
        val coachMarkModels = mutableListOf(
            CoachMarkModel(
                itemView, itemView.context.getString(R.string.swipe_right_left),
                getViewPosition("TF_RV_ITEM"), Page.PageNames.TodayFragment
            ),
            CoachMarkModel(
                ibOptionsMenu,
                itemView.context.getString(R.string.start_edit_delete_activity),
                getViewPosition("TF_RV_ITEM_BURGER"), Page.PageNames.TodayFragment
            ),
            CoachMarkModel(
                targetContainer,
                itemView.context.getString(R.string.coachmark_results_for_today),
                getViewPosition("TF_RV_ITEM_TRACK_PROGRESS_1"), Page.PageNames.TodayFragment
            ),
            CoachMarkModel(
                itemView, itemView.context.getString(R.string.swipe_left_to_delete),
                getViewPosition("ACF_RV_ITEM_1"), Page.PageNames.ActivitiesFragment
            ),
            CoachMarkModel(
                itemView, itemView.context.getString(R.string.swipe_right_to_flag_activity),
                getViewPosition("ACF_RV_ITEM_2"), Page.PageNames.ActivitiesFragment
            ),
            CoachMarkModel(
                ibOptionsMenu,
                itemView.context.getString(R.string.edit_schedule_activity),
                getViewPosition("ACF_RV_ITEM_BURGER"), Page.PageNames.ActivitiesFragment
            )
        )
        for (model in coachMarkModels) {
            CoachMarkController.coachMarkViewList(model)
        }
    }

    /**
     * Completion wins over priority. For high and highest priority, a task with either an image or
     * an image file gets the image footer. Without an image, one flavor with a picked color gets
     * the normal footer tinted with that color, and all other cases get the priority footer.
     * Normal-priority tasks without an image get a flavor-specific footer tinted with the
     * card-details color, or with the picked color when that flavor has one.
     */
    private fun setBackground(
        task: Task,
        isCompleted: Boolean,
        footerContainer: View
    ) {
        when {
            isCompleted -> {
                footerContainer.setBackgroundResource(R.drawable.today_completed_item_background_corners_bottom)
            }
            task.priorityLevel == PriorityType.Highest -> {
                if (task.image == null && task.imageFile == null) {
                    if (ApplicationUtil.flavor == "GoalsWizard")
                        footerContainer.setBackgroundResource(R.drawable.today_item_highest_priority_background_corners_bottom)
                    else { // Success Wizard, Productivity Wizard
                        if (task.pickedColor.isNullOrEmpty() || ApplicationUtil.flavor != "SuccessWizard") {
                            footerContainer.setBackgroundResource(R.drawable.today_item_highest_priority_background_corners_bottom_sw_pw)
                        } else { // Success Wizard
                            footerContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_sw)
                            val color = colors[task.pickedColor!!.toInt() - 1]
                            footerContainer.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                        }
                    }
                } else {
                    taskHaveImageHighHighest(footerContainer)
                }
            }
            task.priorityLevel == PriorityType.High -> {
                if (task.image == null && task.imageFile == null) {
                    if (task.pickedColor.isNullOrEmpty() || ApplicationUtil.flavor != "SuccessWizard") {
                        footerContainer.setBackgroundResource(R.drawable.today_item_high_priority_background_corners_bottom)
                    } else { // Success Wizard
                        footerContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_sw)
                        val color = colors[task.pickedColor!!.toInt() - 1]
                        footerContainer.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                    }
                } else {
                    taskHaveImageHighHighest(footerContainer)
                }
            }
            else -> {
                if (task.image == null && task.imageFile == null) {
                    if (task.pickedColor.isNullOrEmpty() || ApplicationUtil.flavor != "SuccessWizard") {
                        val flavor = ApplicationUtil.flavor
                        if (flavor == "SuccessWizard") {
                            footerContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_sw)
                        } else if (flavor == "GoalsWizard") {
                            footerContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_gw)
                        } else // Productivity Wizard
                            footerContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_pw)
                        footerContainer.background.setColorFilter(
                            ContextCompat.getColor(
                                footerContainer.context,
                                ApplicationUtil.color.cardDetailsColor()
                            ),
                            PorterDuff.Mode.SRC_IN
                        )
                    } else { // Success Wizard
                        footerContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_sw)
                        val color = colors[task.pickedColor!!.toInt() - 1]
                        footerContainer.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                    }
                } else {
                    footerContainer.setBackgroundResource(R.drawable.today_item_normal_have_image_background_corners_bottom)
                }
            }
        }
    }

    /**
     * A single flavor check chooses between the two image-backed footer drawables for high and
     * highest priority.
     */
    private fun taskHaveImageHighHighest(footerContainer: View) {
        footerContainer.setBackgroundResource(
            if (ApplicationUtil.isGoalsWizard()) R.drawable.today_item_have_image_background_corners_bottom_gw
            else R.drawable.today_item_have_image_background_corners_bottom_sw_pw
        )
    }
}
