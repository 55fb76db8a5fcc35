/*
 * Shows an editable list of sub-tasks where each row has a title field, a time picker section and
 * a reminder switch, and all edits are written straight into the bound SubTasks objects. Holders
 * are created as inner classes so they share the adapter's fonts, the focused field and the one
 * open time section. Rows can be dragged and swapped while no time section is open, and when a
 * drag ends the whole list is handed to the listener. Each row gets the same swipe menu.
 */
package com.dorsafen.goalswizard.ui.main.subtask

import android.graphics.Paint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemSubTaskDetailBinding
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.extensions.toTimeString
import com.dorsafen.goalswizard.services.OnChangedSubTasksListener
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.database.models.SubTasks

import java.util.Collections

class SubTaskDetailAdapter(private val listener: OnChangedSubTasksListener): RecyclerView.Adapter<SubTaskDetailAdapter.SubTaskDetailHolder>(),
    ItemMoveCallback.ItemTouchHelperContract, RecyclerViewSwipeMenu.Callback {

    /**
     * Set by setData; a null list gives a count of zero and binds nothing.
     */
    private var subTaskList: List<SubTasks>? = null
    /**
     * Binding of the row whose time section is open; at most one row is open at a time, and while
     * this is set, dragging is disabled.
     */
    private var openedSection: ListItemSubTaskDetailBinding? = null

    private var fontSFProDisplayMedium: Typeface? = null
    private var fontSFProTextMedium: Typeface? = null

    /**
     * Title captured when a field gains focus, restored if the field is left empty.
     */
    private var tempSubTaskTitle = ""
    /**
     * The title field that has focus, so removeFocus can end the edit from outside.
     */
    private var activeEditText: EditText? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubTaskDetailHolder {

        // Fonts are loaded again for every new holder and then used by every row's bind.
        fontSFProTextMedium = ResourcesCompat.getFont(parent.context, R.font.sf_pro_display_regular)
        fontSFProDisplayMedium = ResourcesCompat.getFont(parent.context, R.font.sf_pro_display_medium)

        val binding = ListItemSubTaskDetailBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SubTaskDetailHolder(binding)
    }

    override fun getItemCount(): Int {
        return subTaskList?.size ?: 0
    }

    override fun onBindViewHolder(holder: SubTaskDetailHolder, position: Int) {
        val subTask = subTaskList?.get(position)
        subTask?.let { holder.bind(it, position) }
    }

    /**
     * Stores the list by reference and does not notify, so the caller must trigger a refresh; drag
     * swaps change this same list.
     */
    fun setData(subTasks: List<SubTasks>) {
        subTaskList = subTasks
    }

    /**
     * Clearing focus fires the title field's focus listener, which writes the edited title into
     * its sub-task.
     */
    fun removeFocus() {
        activeEditText?.clearFocus()
    }

    inner class SubTaskDetailHolder(val binding: ListItemSubTaskDetailBinding) : RecyclerView.ViewHolder(binding.root) {

        private val subTaskPosTV: TextView = binding.subTaskDetailPosTv
        private val subTaskTitleTV: EditText = binding.subTaskDetailTitleTv

        private val btnSetTime: Button = binding.btnSetTimeSubTaskItem
        private val reminderContainer: ConstraintLayout = binding.subTaskItemReminderContainer
        private val singleTimePicker: SingleDateAndTimePicker = binding.timePickerSubTask
        private val btnUnsetTime: Button = binding.btnUnsetTime
        private val subTaskTimeTV: TextView = binding.subTaskItemTimeTextView
        private val reminderImv: ImageView = binding.reminderImv
        private val switchCompat: SwitchCompat = binding.swReminder
        /**
         * Replaced on every bind, so the picker's single listener from init always reaches the
         * current sub-task.
         */
        private var dateChangedListener: SingleDateAndTimePicker.OnDateChangedListener? = null

        init {
            // The picker keeps every listener added to it, so it gets one per holder, which passes
            // each change to the listener of the sub-task bound last.
            singleTimePicker.addOnDateChangedListener { displayed, date ->
                dateChangedListener?.onDateChanged(displayed, date)
            }
        }

        fun bind(subTasks: SubTasks, position: Int) {

            // Positions are shown from one, so position 0 reads "1.".
            subTaskPosTV.text = "${position + 1}."

            // For example, focusing "Buy milk", deleting all text and leaving the field restores
            // "Buy milk" to both the field and the sub-task instead of saving an empty name.
            subTaskTitleTV.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    activeEditText = subTaskTitleTV
                    tempSubTaskTitle = subTaskTitleTV.text.toString()
                } else {
                    if (subTaskTitleTV.text.toString() == "") {
                        subTaskTitleTV.setText(tempSubTaskTitle)
                        subTasks.name = tempSubTaskTitle
                    } else {
                        subTasks.name = subTaskTitleTV.text.toString()
                    }
                    activeEditText = null
                }
            }

            val subTaskTitle = subTasks.name ?: ""

            when (subTasks.status) {
                "Completed" -> {
                    subTaskTitleTV.paintFlags = subTaskTitleTV.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    subTaskTitleTV.setText(
                        subTaskTitle.setTextAppearance(
                            fontSFProDisplayMedium,
                            ContextCompat.getColor(itemView.context, R.color.completed_sub_task_text_color)
                        )
                    )
                }
                else -> {
                    // Clearing the strike-through flag removes one left on a recycled
                    // row that was completed.
                    subTaskTitleTV.paintFlags = subTaskTitleTV.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                    subTaskTitleTV.setText(
                        subTaskTitle.setTextAppearance(
                            fontSFProTextMedium,
                            ContextCompat.getColor(itemView.context, R.color.rv_item_title_text_color)
                        )
                    )
                }
            }

            // Detached first so setting isChecked below cannot trigger the previously bound
            // sub-task's listener and change its reminder flag.
            switchCompat.setOnCheckedChangeListener(null)
            // A null or empty time both count as no time set.
            if (subTasks.time?.isNotEmpty() == true) {
                btnSetTime.visibility = View.INVISIBLE
                subTaskTimeTV.visibility = View.VISIBLE
                val date = subTasks.time?.toTime()
                subTaskTimeTV.text = date?.let {
                    it.toDisplayTimeString(itemView.context)
                }
                singleTimePicker.setDefaultDate(subTasks.time?.toTime())
                switchCompat.isChecked = subTasks.reminderEnabled
            } else {
                btnSetTime.visibility = View.VISIBLE
                subTaskTimeTV.visibility = View.GONE
                switchCompat.isChecked = false
            }
            // The reminder icon follows the stored flag, not the switch state set above.
            reminderImv.visibility = if (subTasks.reminderEnabled) View.VISIBLE else View.GONE

            btnSetTime.setOnClickListener {
                timeSectionOpenClose()
            }
            subTaskTimeTV.setOnClickListener {
                timeSectionOpenClose()
            }

            // Each picker change shows the formatted time and stores it in the sub-task; a null
            // string from toTimeString is stored as empty.
            dateChangedListener = SingleDateAndTimePicker.OnDateChangedListener { _, date ->
                btnSetTime.visibility = View.INVISIBLE
                subTaskTimeTV.visibility = View.VISIBLE
                subTaskTimeTV.text = date!!.toDisplayTimeString(itemView.context)
                subTasks.time = date.toTimeString() ?: ""
            }

            // Setting the switch off runs its listener below, which also hides the reminder icon.
            btnUnsetTime.setOnClickListener {
                subTaskTimeTV.visibility = View.GONE
                switchCompat.isChecked = false
                btnSetTime.visibility = View.VISIBLE
                btnSetTime.setText(R.string.hide_time)
                subTasks.time = ""
                subTasks.reminderEnabled = false
            }

            // Turning the reminder on needs a visible time; otherwise the switch is turned back
            // off, which re-enters this listener with false and clears the icon and the flag, and
            // then a dialog explains why.
            switchCompat.setOnCheckedChangeListener { _, isChecked ->
                if (subTaskTimeTV.visibility != View.VISIBLE && isChecked) {
                    switchCompat.isChecked = false
                    showDialog(itemView.context, itemView.context.getString(R.string.please_set_the_time_in_order_to_add_reminder))
                } else {
                    reminderImv.visibility = if (isChecked) View.VISIBLE else View.GONE
                    subTasks.reminderEnabled = isChecked
                }
            }
        }

        /**
         * Toggles this row's time section. Opening it first hides the container of any other open
         * row, so opening row 2 while row 0 is open closes row 0 and records row 2.
         */
        private fun timeSectionOpenClose() {
            val isShouldBeHide = reminderContainer.visibility == View.VISIBLE
            if (isShouldBeHide) {
                openedSection = null
            } else {
                if (openedSection != null) openedSection?.subTaskItemReminderContainer?.visibility = View.GONE
                openedSection = binding
            }
            reminderContainer.visibility = if (isShouldBeHide) View.GONE else View.VISIBLE
            // The button text goes back to set_time only when no time is shown and the section is
            // closed.
            if (subTaskTimeTV.visibility != View.VISIBLE && reminderContainer.visibility != View.VISIBLE) {
                btnSetTime.setText(R.string.set_time)
            }
        }
    }

    /** HANDLE DRAG AND SWAP **/

    override fun onRowDragEnabled(myViewHolder: RecyclerView.ViewHolder): Boolean {
        // A row can be dragged only when no time section is open.
        return openedSection == null
    }

    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // Swaps the entries in the list given to setData, which therefore must allow its elements
        // to be replaced.
        Collections.swap(subTaskList, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onRowSelected(myViewHolder: RecyclerView.ViewHolder) {}

    /**
     * When a drag ends, the whole reordered list is passed to the listener at once.
     */
    override fun onRowClear(myViewHolder: RecyclerView.ViewHolder) {
        subTaskList?.let {
            listener.setOnChangedSubTaskListener(it)
        }
    }

    /**
     * The same delete menu is used for every position.
     */
    override fun getMenuForPosition(position: Int): Int {
        return R.menu.swipe_menu_delete
    }
}
