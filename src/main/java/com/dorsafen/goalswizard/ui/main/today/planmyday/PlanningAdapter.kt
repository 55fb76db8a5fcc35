/*
 * Renders a planning list of (view type, payload) pairs as section headers, expandable today rows
 * with an inline time picker, compact dated rows and an add-activity button. onCreateViewHolder
 * picks a holder class from the view type, and onBindViewHolder casts the payload to a String,
 * Task or TaskOccurrence for that holder. Row clicks, time edits and the add button report back
 * through three lambdas that must be set before the user taps anything. All today rows share
 * expandedPosition and animate: a tap on a time label updates them and calls notifyItemChanged,
 * and the next bind reads them to open or close the details container.
 */
package com.dorsafen.goalswizard.ui.main.today.planmyday

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemPlanningAddActivityBinding
import com.dorsafen.goalswizard.databinding.ListItemPlanningBinding
import com.dorsafen.goalswizard.databinding.ListItemPlanningSectionBinding
import com.dorsafen.goalswizard.databinding.ListItemPlanningTodayBinding
import com.dorsafen.goalswizard.extensions.h
import com.dorsafen.goalswizard.extensions.m
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.extensions.toTime
import com.dorsafen.goalswizard.extensions.toTimeString
import com.dorsafen.goalswizard.ui.set
import com.dorsafen.goalswizard.ui.setExpanded
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.updateExpanded
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.wizard.is24HourFormat
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

import java.util.Date

/**
 * Also supplies RecyclerViewSwipeMenu with a menu resource for each position through
 * getMenuForPosition.
 */
class PlanningAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    RecyclerViewSwipeMenu.Callback {

    companion object {
        const val VIEW_TYPE_SECTION = 1
        const val VIEW_TYPE_TODAY = 2
        const val VIEW_TYPE_ITEM = 3
        const val VIEW_TYPE_ADD_ACTIVITY = 4
    }

    /**
     * Only decides the add-activity button text: 0 shows the for-today label and any other value
     * shows the generic label.
     */
    var type = 0 // 0 - today

    /**
     * Each first value is one of the VIEW_TYPE_* constants. The second is a String for sections, a
     * Task or TaskOccurrence for today and item rows, and unused for the add row. Null means the
     * list has no rows.
     */
    private var dataSet: List<Pair<Int, Any?>>? = null

    /**
     * These are lateinit, so a click before the matching setter has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onItemClickListener: (position: Int) -> Unit
    private lateinit var onItemChangeListener: (position: Int) -> Unit
    private lateinit var onAddActivityClickListener: () -> Unit

    /**
     * A one-shot flag set by a time-label tap. The next today row to bind clears it, so only that
     * bind calls setExpanded, and later binds use updateExpanded.
     */
    private var animate = false
    /**
     * -1 means no row is expanded. Any other value is the adapter position of the one open today
     * row.
     */
    private var expandedPosition = -1

    fun setOnItemClickListener(listener: (position: Int) -> Unit) {
        this.onItemClickListener = listener
    }

    fun setOnItemChangeListener(listener: (position: Int) -> Unit) {
        this.onItemChangeListener = listener
    }

    fun setOnAddActivityClickListener(listener: () -> Unit) {
        this.onAddActivityClickListener = listener
    }

    /**
     * Keeps a reference to the given list, not a copy, and rebinds every visible row.
     */
    fun setDataSet(dataSet: List<Pair<Int, Any?>>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    /**
     * Any view type other than 1 to 3 gets the add-activity holder, including the 0 that
     * getItemViewType returns for a missing row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_SECTION -> PlanningSectionViewHolder(
                ListItemPlanningSectionBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )
            VIEW_TYPE_TODAY -> PlanningTodayViewHolder(
                ListItemPlanningTodayBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )
            VIEW_TYPE_ITEM -> PlanningViewHolder(
                ListItemPlanningBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )
            else -> PlanningAddActivityViewHolder(
                ListItemPlanningAddActivityBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )
        }
    }

    override fun getItemCount(): Int {
        return dataSet?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Returns 0 when the list is null or the position is out of range.
        return dataSet?.getOrNull(position)?.first ?: 0
    }

    /**
     * Today and item rows with a positive objectId use that id, and every other row uses its
     * position. For example, a Task with objectId 0 at position 5 gets id 5. The cast throws if
     * such a row's payload is not a DataModel.
     */
    override fun getItemId(position: Int): Long {
        val item = dataSet?.getOrNull(position)
        item ?: return 0
        if (item.first == VIEW_TYPE_TODAY || item.first == VIEW_TYPE_ITEM) {
            val data = item.second as DataModel
            if (data.objectId > 0L) {
                return data.objectId
            }
        }
        return position.toLong()
    }

    /**
     * Dispatches on the holder's view type. A today or item payload that is neither a Task nor a
     * TaskOccurrence leaves the holder showing its earlier content.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSet?.getOrNull(position)
        item ?: return
        when (holder.itemViewType) {
            VIEW_TYPE_SECTION -> (holder as PlanningSectionViewHolder).bind(item.second as String)
            VIEW_TYPE_TODAY -> item.second.let {
                holder as PlanningTodayViewHolder
                if (it is Task) {
                    holder.bindTask(it)
                } else if (it is TaskOccurrence) {
                    holder.bindOccurrence(it)
                }
            }
            VIEW_TYPE_ITEM -> item.second.let {
                holder as PlanningViewHolder
                if (it is Task) {
                    holder.bind(it)
                } else if (it is TaskOccurrence) {
                    holder.bind(it)
                }
            }
            else -> (holder as PlanningAddActivityViewHolder).bind(type)
        }
    }

    /**
     * Occurrences get the reschedule/skip menu and tasks get reschedule/delete. Sections, the add
     * row and missing positions return 0.
     */
    override fun getMenuForPosition(position: Int): Int {
        return when (dataSet?.getOrNull(position)?.second) {
            is TaskOccurrence -> R.menu.swipe_menu_planning_reschedule_skip
            is Task -> R.menu.swipe_menu_planning_reschedule_delete
            else -> 0
        }
    }

    inner class PlanningAddActivityViewHolder(
        binding: ListItemPlanningAddActivityBinding
    ) :
        RecyclerView.ViewHolder(binding.root) {

        private val btnAddActivity = binding.btnAddActivity

        /**
         * The click listener is reattached on each bind and always calls whichever add listener is
         * current.
         */
        fun bind(type: Int) {
            if (type == 0) {
                btnAddActivity.text =
                    itemView.context.getString(R.string.add_activity_for_today)
            } else {
                btnAddActivity.text =
                    itemView.context.getString(R.string.add_activity)
            }

            btnAddActivity.setOnClickListener {
                onAddActivityClickListener()
            }
        }
    }

    class PlanningSectionViewHolder(
        binding: ListItemPlanningSectionBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        val tvTitle = binding.tvTitle

        fun bind(value: String) {
            tvTitle.text = value
        }
    }

    /**
     * Holds the today row. Details_container holds the time picker and opens or closes according
     * to expandedPosition.
     */
    inner class PlanningTodayViewHolder(
        private val binding: ListItemPlanningTodayBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        private val ivCheckbox = binding.ivCheckbox
        val tvTitle = binding.tvTitle
        private val tvNotes = binding.tvNotes
        private val tvTime = binding.tvLabelTime
        private val tpTime = binding.tpTime

        /**
         * The 12- or 24-hour mode is fixed once, when the holder is created, from the context's
         * setting.
         */
        init {
            tpTime.setIs24HourView(itemView.context.is24HourFormat())
        }

        fun getBinding(): ListItemPlanningTodayBinding {
            return binding
        }

        fun bindTask(task: Task) {

            // Detaches the previous row's listener first, so positioning the picker during bind
            // cannot write into another item or report a change.
            tpTime.setOnTimeChangedListener(null)
            bind(
                true,
                task.name,
                task.notes,
                task.safeTime?.toTime()
            )
            // Edits the Task payload in place, refreshes the label with the blue clock icon and
            // reports the row's position to onItemChangeListener.
            tpTime.setOnTimeChangedListener { _, hour, min ->
                task.safeTime = toTime(hour, min).toTimeString()
                tvTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time_blue,0, 0, 0)
                tvTime.text = task.safeTime?.toTime()?.toDisplayTimeString(itemView.context)
                onItemChangeListener(bindingAdapterPosition)
            }

            ivCheckbox.setOnClickListener {
                onItemClickListener(bindingAdapterPosition)
            }
        }

        /**
         * Occurrences hide the checkbox, and INVISIBLE keeps its space. A non-empty occurrence
         * note wins over the task notes, and an occurrence time wins over the task's safeTime.
         * With no task the method returns after clearing the listener, so the view keeps its
         * earlier content.
         */
        fun bindOccurrence(taskOccurrence: TaskOccurrence) {
            tpTime.setOnTimeChangedListener(null)
            val task = taskOccurrence.task ?: return
            bind(
                false,
                task.name,
                if (!taskOccurrence.note.isNullOrEmpty()) taskOccurrence.note else task.notes,
                taskOccurrence.time ?: task.safeTime?.toTime()
            )
            tpTime.setOnTimeChangedListener { _, hour, min ->
                taskOccurrence.time = toTime(hour, min).toTimeString().toTime()
                tvTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time_blue,0, 0, 0)
                tvTime.text = taskOccurrence.time?.toDisplayTimeString(itemView.context)
                onItemChangeListener(bindingAdapterPosition)
            }

            ivCheckbox.setOnClickListener {
                onItemClickListener(bindingAdapterPosition)
            }
        }

        /**
         * Shared by both today binds. When time is null the label shows blue set-time text with no
         * icon, and the picker starts at the current clock time. For example, an unscheduled task
         * bound at 14:37 opens the picker at 14:37.
         */
        private fun bind(isVisibleCheckbox: Boolean, title: String?, notes: String?, time: Date?) {
            ivCheckbox.visibility = if (isVisibleCheckbox) View.VISIBLE else View.INVISIBLE
            tvTitle.text = title
            tvNotes.visibility = if (notes.isNullOrEmpty()) View.GONE else View.VISIBLE
            tvNotes.text = notes

            val hour: Int
            val min: Int
            if (time != null) {
                tvTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time_blue, 0, 0, 0)
                tvTime.text = time.toDisplayTimeString(itemView.context)
                hour = time.h
                min = time.m
            } else {
                tvTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                tvTime.text =
                    itemView.context.getString(R.string.set_time).setTextAppearance(
                        integer = ContextCompat.getColor(itemView.context, R.color.text_blue)
                    )
                hour = Date().h
                min = Date().m
            }
            tpTime.set(hour, min)

            // A tap just happened, so this bind clears the flag and animates the row to its new
            // state.
            if (animate) {
                animate = false
                binding.root.setExpanded(
                    bindingAdapterPosition == expandedPosition,
                    R.id.main_conatiner,
                    R.id.details_container
                ) {

                }
            } else {
                // An ordinary bind or recycle only shows or hides the details to match
                // expandedPosition, without animation.
                binding.root.updateExpanded(
                    bindingAdapterPosition == expandedPosition,
                    R.id.details_container
                )
            }

            // Only one item is expanded at a time; tapping the expanded one collapses it
            tvTime.setOnClickListener {
                // Trace: if row 2 is open and row 5 is tapped, this block closes row 2 and rebinds
                // it. The next block then opens row 5. Tapping row 5 again takes the else branch,
                // which sets -1 and closes it.
                if (expandedPosition > -1 && expandedPosition != bindingAdapterPosition) {
                    val tmpPosition = expandedPosition
                    expandedPosition = -1
                    animate = true
                    notifyItemChanged(tmpPosition)
                }
                if (expandedPosition != bindingAdapterPosition) {
                    expandedPosition = bindingAdapterPosition
                    animate = true
                    notifyItemChanged(expandedPosition)
                } else {
                    expandedPosition = -1
                    animate = true
                    notifyItemChanged(bindingAdapterPosition)
                }
            }
        }
    }

    /**
     * A compact row with a checkbox, title, notes and a short date. It has no time picker and no
     * expanding.
     */
    inner class PlanningViewHolder(
        binding: ListItemPlanningBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        private val ivCheckbox = binding.ivCheckbox
        private val tvTitle = binding.tvTitle
        private val tvNotes = binding.tvNotes
        private val tvDate = binding.tvDate

        fun bind(task: Task) {
            tvTitle.text = task.name
            tvNotes.text = task.notes
            // isNullOrBlank also hides notes that are only whitespace, whereas today rows hide
            // only null or empty notes.
            tvNotes.visibility = if (task.notes.isNullOrBlank()) View.GONE else View.VISIBLE
            tvDate.text =
                task.date?.toStringFormat("MMM d")

            ivCheckbox.setOnClickListener {
                onItemClickListener(bindingAdapterPosition)
            }
        }

        fun bind(taskOccurrence: TaskOccurrence) {

            // With no task it returns early, leaving the text and checkbox listener from the
            // previous bind.
            val task = taskOccurrence.task ?: return
            val notes = if (!taskOccurrence.note.isNullOrEmpty()) taskOccurrence.note else task.notes

            tvTitle.text = task.name
            tvNotes.text = notes
            tvNotes.visibility = if (notes.isNullOrBlank()) View.GONE else View.VISIBLE
            tvDate.text =
                taskOccurrence.date?.toStringFormat("MMM d")

            ivCheckbox.setOnClickListener {
                onItemClickListener(bindingAdapterPosition)
            }
        }
    }
}
