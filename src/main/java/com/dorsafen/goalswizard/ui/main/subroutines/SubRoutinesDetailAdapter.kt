/*
 * Shows an editable, reorderable list of Task sub-routines, one row per task, with an inline title
 * editor and an hours/minutes duration picker. Each holder's bind wires its views to one Task and
 * writes title and duration edits straight into that Task object. Adapter-level fields are shared
 * by all rows: the focused title field, the title held before editing, the one duration section
 * currently open, and the typefaces loaded when holders are created. Drag callbacks swap rows in
 * the list, are refused while a duration section is open, and report the reordered list to the
 * listener when a drag ends.
 */
package com.dorsafen.goalswizard.ui.main.subroutines

import android.graphics.Paint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemSubRoutineDetailBinding
import com.dorsafen.goalswizard.extensions.getHours
import com.dorsafen.goalswizard.extensions.getMinutes
import com.dorsafen.goalswizard.services.OnChangedSubRoutineListener
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.wizard.getFromIntDuration
import com.dorsafen.goalswizard.wizard.database.models.Task

import java.util.Collections

class SubRoutinesDetailAdapter(
    private val listener: OnChangedSubRoutineListener
) : RecyclerView.Adapter<SubRoutinesDetailAdapter.SubTaskDetailHolder>(),
    ItemMoveCallback.ItemTouchHelperContract,
    RecyclerViewSwipeMenu.Callback {

    /**
     * The title field that currently has focus, kept so removeFocus can end editing from outside
     * the list.
     */
    private var activeEditText: EditText? = null
    private var subRoutineList: List<Task>? = null
    /**
     * Title captured when a field gains focus, restored if the user leaves the field empty.
     */
    private var tempSubRoutineTitle: String = ""
    /**
     * Binding of the row whose duration container is open; at most one is tracked, and dragging is
     * disabled while it is set.
     */
    private var openedSection: ListItemSubRoutineDetailBinding? = null
    private var fontSFProDisplayMedium: Typeface? = null
    private var fontSFProTextMedium: Typeface? = null

    inner class SubTaskDetailHolder(val binding: ListItemSubRoutineDetailBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private val subRoutinePosTV = binding.subTaskDetailPosTv
        private val subRoutineTitleTV = binding.subTaskDetailTitleTv
        private val btnSetDuration = binding.btnSetDurationSubRoutineItem
        private val durationContainer = binding.subRoutineDurationContainer
        private val btnUnsetDuration = binding.btnUnsetDuration
        private val subRoutineDurationTV = binding.subRoutineItemDurationTextView
        private val durationHoursPicker = binding.npDurationHours
        private val durationMinutesPicker = binding.npDurationMinutes
        private val durationHoursLabel = binding.tvLabelDurationHours

        /**
         * Runs on every (re)bind, so all listeners and visibilities are reset here because the
         * holder may last have shown another Task.
         */
        fun bind(subRoutine: Task, position: Int) {
            subRoutinePosTV.text = "${position + 1}."

            // On focus gain the current text is remembered; on focus loss an empty title is rolled
            // back to it, otherwise the typed text is saved into the Task.
            subRoutineTitleTV.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    activeEditText = subRoutineTitleTV
                    tempSubRoutineTitle = subRoutineTitleTV.text.toString()
                }
                else {
                    if (subRoutineTitleTV.text.toString() == "") {
                        subRoutineTitleTV.setText(tempSubRoutineTitle)
                        subRoutine.name = tempSubRoutineTitle
                    }
                    else {
                        subRoutine.name = subRoutineTitleTV.text.toString()
                    }

                    activeEditText = null
                }
            }

            val name = subRoutine.name

            // Completed tasks are drawn struck through in a different typeface and color; the
            // status is matched against this exact string.
            if (subRoutine.status == "Completed") {
                subRoutineTitleTV.apply {
                    paintFlags = subRoutineTitleTV.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    setText(name?.setTextAppearance(
                        fontSFProDisplayMedium,
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.completed_sub_task_text_color
                        )))
                }
            }
            else {
                subRoutineTitleTV.apply {
                    // Clearing only the strike-through flag drops any strike-through left on a
                    // recycled holder that last showed a completed item.
                    paintFlags = subRoutineTitleTV.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                    setText(name?.setTextAppearance(
                        fontSFProTextMedium,
                        ContextCompat.getColor(itemView.context, R.color.rv_item_title_text_color)))
                }
            }

            durationHoursPicker.wrapSelectorWheel = false
            durationHoursPicker.minValue = 0
            durationHoursPicker.maxValue = 23
            // The duration is kept as a single minute count, hours * 60 + minutes, so picking 2
            // hours with 30 minutes already selected stores 150.
            durationHoursPicker.setOnValueChangedListener { picker, oldVal, newVal ->
                subRoutine.duration = (newVal * 60) + durationMinutesPicker.value
                updateDuration(subRoutine.duration)
            }

            durationMinutesPicker.wrapSelectorWheel = false
            durationMinutesPicker.minValue = 0
            durationMinutesPicker.maxValue = 59
            durationMinutesPicker.setOnValueChangedListener { picker, oldVal, newVal ->
                subRoutine.duration = (durationHoursPicker.value * 60) + newVal
                updateDuration(subRoutine.duration)
            }

            // Pickers are loaded from the stored duration after their listeners are attached, so
            // they reflect the Task on each bind.
            durationHoursPicker.value = subRoutine.duration.getHours()
            durationMinutesPicker.value = subRoutine.duration.getMinutes()

            // A zero duration shows the set button and hides the text; any positive value shows
            // the formatted duration instead.
            if (subRoutine.duration > 0) {
                btnSetDuration.visibility = View.INVISIBLE
                subRoutineDurationTV.apply {
                    visibility = View.VISIBLE
                    text = getFromIntDuration(subRoutine.duration)
                }
            }
            else {
                btnSetDuration.visibility = View.VISIBLE
                subRoutineDurationTV.visibility = View.GONE
            }

            btnSetDuration.setOnClickListener { durationSectionOpenClose() }
            subRoutineDurationTV.setOnClickListener { durationSectionOpenClose() }

            // Clearing the duration sets it to 0 and lets updateDuration reset the pickers, hide
            // the duration text and show the set button.
            btnUnsetDuration.setOnClickListener {
                subRoutineDurationTV.visibility = View.GONE
                btnSetDuration.apply {
                    visibility = View.VISIBLE
                    setText(R.string.hide_duration)
                }
                subRoutine.duration = 0
                updateDuration(subRoutine.duration)
            }

        }

        /**
         * Brings pickers, duration text and label into line with a new duration; the inequality
         * checks skip picker writes that would not change anything.
         */
        private fun updateDuration(duration: Int) {
            val hours = duration.getHours()
            val minutes = duration.getMinutes()

            if (durationHoursPicker.value != hours) {
                durationHoursPicker.value = hours
            }
            if (durationMinutesPicker.value != minutes) {
                durationMinutesPicker.value = minutes
            }

            if (duration > 0) {
                btnSetDuration.visibility = View.GONE
                subRoutineDurationTV.apply {
                    text = getFromIntDuration(duration)
                    visibility = View.VISIBLE
                }
            }
            else {
                btnSetDuration.visibility = View.VISIBLE
                subRoutineDurationTV.apply {
                    text = ""
                    visibility = View.GONE
                }
            }

            // Singular label only when the hour part is exactly 1, so 65 minutes reads as hour and
            // 125 as hours.
            durationHoursLabel.text = if (duration.getHours() == 1) "hour" else "hours"
        }

        /**
         * Keeps a single duration section open across the whole list: opening one closes the
         * previously tracked one through its binding, and closing the current one clears the
         * tracker.
         */
        private fun durationSectionOpenClose() {
            // Visibility is read before it is toggled below, so VISIBLE here means this call
            // closes the section.
            if (durationContainer.visibility == View.VISIBLE) {
                openedSection = null
            } else {
                if (openedSection != null) {
                    openedSection?.subRoutineDurationContainer?.visibility = View.GONE
                }
                openedSection = binding
            }
            durationContainer.visibility =
                if (durationContainer.visibility == View.VISIBLE) View.GONE
                else View.VISIBLE

            // The button label reflects whether a duration is shown or the section is open after
            // the toggle.
            if (subRoutineDurationTV.visibility == View.VISIBLE ||
                    durationContainer.visibility == View.VISIBLE) {
                btnSetDuration.setText(R.string.hide_duration)
            }
            else {
                btnSetDuration.setText(R.string.set_duration)
            }
        }
    }


    // CREATE VIEW HOLDER
    //
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubTaskDetailHolder {
        // Typefaces are reloaded on each holder creation and stored in adapter fields that bind
        // reads; creation always precedes binding, so they are set before use.
        fontSFProTextMedium = ResourcesCompat.getFont(parent.context, R.font.sf_pro_display_regular)
        fontSFProDisplayMedium = ResourcesCompat.getFont(parent.context, R.font.sf_pro_display_medium)

        val binding = ListItemSubRoutineDetailBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        return SubTaskDetailHolder(binding)
    }

    override fun getItemCount(): Int {
        return subRoutineList?.size ?: 0
    }

    override fun onBindViewHolder(holder: SubTaskDetailHolder, position: Int) {
        // A null list binds nothing; getItemCount is 0 in that case anyway.
        subRoutineList?.get(position)?.let {
            holder.bind(it, position)
        }
    }


    // PUBLIC METHODS
    //
    fun setData(subRoutines: List<Task>) {
        // Only stores the reference; no notify call is made here.
        subRoutineList = subRoutines
    }

    fun removeFocus() {
        // Clearing focus triggers the title field's focus listener, which saves or restores the
        // title before the reference is reset.
        activeEditText?.clearFocus()
    }


    // DRAG AND MOVE METHODS
    //
    override fun onRowDragEnabled(myViewHolder: RecyclerView.ViewHolder): Boolean = openedSection == null

    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // Each move swaps two neighbouring positions in the list and tells the RecyclerView to
        // animate the same move.
        Collections.swap(subRoutineList, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onRowSelected(myViewHolder: RecyclerView.ViewHolder) { }

    override fun onRowClear(myViewHolder: RecyclerView.ViewHolder) {
        // Called when a drag ends, so the listener receives the list in its final order once
        // rather than on every swap.
        subRoutineList?.let { listener.setOnChangedSubRoutineListener(it) }
    }


    // SWIPE MENU DEFINITION
    //
    override fun getMenuForPosition(position: Int): Int {
        // Every row uses the same delete menu regardless of position.
        return R.menu.swipe_menu_delete
    }
}
