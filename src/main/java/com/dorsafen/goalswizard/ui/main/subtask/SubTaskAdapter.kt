/*
 * Shows the sub-tasks of one parent task as list rows, each with a checkbox or recurring icon, a
 * title and an optional time with a reminder icon. setData stores the list and the parent task,
 * which every holder reads through the adapter during binding. A row counts as done when its own
 * status is "Completed", its parent occurrence is completed or the parent task is completed.
 * Checkbox taps go to the listener only while neither the occurrence nor the task is completed,
 * and row taps pass the parent task.
 */
package com.dorsafen.goalswizard.ui.main.subtask

import android.graphics.Paint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemSubTaskBinding
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

class SubTaskAdapter(private val listener: OnItemClickListener?) :
    RecyclerView.Adapter<SubTaskAdapter.SubTaskHolder>() {

    /**
     * Read by getItemCount and onBindViewHolder, so bound positions always index into this list.
     */
    private var subTaskList: List<SubTasks> = emptyList()
    private var task: Task? = null
    private var titleTextColor: Int? = null
    private var fontSFProDisplayMedium: Typeface? = null
    private var fontSFProTextMedium: Typeface? = null


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): SubTaskHolder {
        // The fonts live in adapter fields shared by every holder and are reloaded on each holder
        // creation; binding reads them after at least one holder has been created.
        fontSFProTextMedium = ResourcesCompat.getFont(parent.context, R.font.sf_pro_display_regular)
        fontSFProDisplayMedium =
            ResourcesCompat.getFont(parent.context, R.font.sf_pro_display_medium)

        val binding = ListItemSubTaskBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,

            )
        return SubTaskHolder(binding)
    }

    /**
     * Zero before setData is called, so nothing is bound until data arrives.
     */
    override fun getItemCount(): Int = subTaskList.size

    override fun onBindViewHolder(holder: SubTaskHolder, position: Int) {
        val currentItem = subTaskList[position]
        holder.bind(currentItem)
    }

    /**
     * Set data to adapter and parent task
     */
    fun setData(subTasks: List<SubTasks>, task: Task) {
        // Replaces the list reference without notifying the RecyclerView itself.
        this.subTaskList = subTasks
        this.task = task
    }

    /**
     * bindSubTaskName passes this value to ContextCompat.getColor, so it is read as a color
     * resource ID, not a resolved color.
     */
    fun setTitleTextColor(color: Int) {
        this.titleTextColor = color
    }

    inner class SubTaskHolder(binding: ListItemSubTaskBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private val icon = binding.subTaskIconIb
        private val reminderIcon = binding.reminderIc
        private val title = binding.subTaskTitleTv
        private val timeTv = binding.subTaskTimeTv

        fun bind(subTasks: SubTasks) {
            bindSubTaskIcon(subTasks)
            bindSubTaskName(subTasks)
            bindSubTaskTime(subTasks)
            // When icon clicked
            icon.setOnClickListener {
                // full prevent change subtask status when parent occurrence completed
                val isCompletedOccurrence = (subTasks.parentOccurrence != null) &&
                        ((subTasks.parentOccurrence as TaskOccurrence).isCompleted)
                // If the occurrence is completed, this is false, but the tap is already blocked by
                // the first check, so the tap reaches the listener only when both are false.
                val isCompleted = !isCompletedOccurrence && this@SubTaskAdapter.task?.isCompleted == true
                if(!isCompletedOccurrence && !isCompleted)
                {
                    listener?.changeSubTaskStateListener(subTasks)
                }
            }
            // When subTask clicked
            itemView.setOnClickListener {
                // Here task is the adapter's parent task, not the tapped sub-task, so every row in
                // the list reports the same object.
                listener?.setOnSubTaskItemClickListener(task)
            }
        }

        /**
         * Bind icon to subTask item
         */
        private fun bindSubTaskIcon(subTasks: SubTasks) {
            // Show checked - unchecked state
            val subTaskIcon =
                if (subTasks.status == "Completed") {
                    R.drawable.ic_icon_sub_task_checkbox_checked
                } else {
                    // if the occurrence is completed it's should show it as completed
                    val isCompletedOccurrence = (subTasks.parentOccurrence != null) &&
                            ((subTasks.parentOccurrence as TaskOccurrence).isCompleted)
                    val isCompleted = isCompletedOccurrence || task?.isCompleted == true
                    if (isCompleted)
                        R.drawable.ic_icon_sub_task_checkbox_checked
                    else
                        R.drawable.ic_icon_sub_task_checkbox_unchecked
                }
            // Show the recurring icon (non-clickable)
            // if the current subtask is generated from one main subTask (is recurring)
            val layoutParams = icon.layoutParams as ConstraintLayout.LayoutParams
            // A recurring task's template sub-task has no occurrence; it gets a disabled icon, so
            // taps are ignored and the completion checks above never run for it.
            if (subTasks.parentOccurrence == null && this@SubTaskAdapter.task?.isRecurring == true) {
                icon.setImageResource(R.drawable.ic_recurring_subtask)
                icon.isEnabled = false
                // The 30 is in raw pixels, and the else branch resets it to 0 because recycled
                // views keep their old layout params.
                layoutParams.setMargins(30, 0, 0, 0)

            } else {
                icon.setImageResource(subTaskIcon)
                icon.isEnabled = true
                layoutParams.setMargins(0, 0, 0, 0)
            }
            // Assigning the params back is what applies the changed margins to the view.
            icon.layoutParams = layoutParams
        }

        /**
         * Bind name to subTask item and decide if subtask checked - unchecked
         * to set right title text color
         */
        private fun bindSubTaskName(subTasks: SubTasks) {
            // A sub-task generated from a parent sub-task shows the parent's name, and a missing
            // name shows as an empty title.
            val name = if (subTasks.parentSubTask != null) {
                subTasks.parentSubTask?.name ?: ""
            } else subTasks.name ?: ""
            // check if subTask completed or not
            val isCompletedOccurrence = (subTasks.parentOccurrence != null) &&
                    ((subTasks.parentOccurrence as TaskOccurrence).isCompleted)
            val isCompleted = isCompletedOccurrence || task?.isCompleted == true

            if (subTasks.status == "Completed" || isCompleted) {
                title.paintFlags = title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                title.text = name.setTextAppearance(
                    fontSFProDisplayMedium,
                    ContextCompat.getColor(
                        itemView.context,
                        if(task?.imageFile == null){
                            // A null task takes this path too, so it gets the completed text
                            // color; either image field being set gives white_80.
                            if (task?.image == null)
                                R.color.completed_sub_task_text_color
                            else R.color.white_80
                        }else
                            R.color.white_80
                    )
                )
            } else {
                // This assignment clears any strike-through left from a recycled completed row,
                // keeping the other flags.
                title.paintFlags = title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

                // The regular display font loaded into fontSFProTextMedium is what renders
                // unfinished titles.
                title.text = name.setTextAppearance(
                    fontSFProTextMedium,
                    ContextCompat.getColor(
                        itemView.context,
                        if (task != null && task!!.isImageLoaded)
                            R.color.white_80
                        else titleTextColor ?: R.color.rv_item_title_text_color,
                    )
                )
            }
        }

        /**
         * Bind time if exist
         */
        private fun bindSubTaskTime(subTasks: SubTasks) {
            // Null or empty hides both the time and the reminder icon, which also resets views
            // reused from a timed row.
            val timeInMilli = subTasks.time
            if (!timeInMilli.isNullOrEmpty()) {
                timeTv.visibility = View.VISIBLE
                // If toTime or the display conversion yields null, the time view stays visible but
                // its text is set to null.
                val time = timeInMilli.toTime()?.toDisplayTimeString(itemView.context)
                reminderIcon.visibility = if (subTasks.reminderEnabled) View.VISIBLE else View.GONE


                timeTv.text = time?.setTextAppearance(
                    integer = ContextCompat.getColor(
                        itemView.context,
                        if (task != null && !task!!.isImageLoaded) {
                            R.color.subtitle_dark
                        } else {
                            R.color.white_80
                        }
                    )
                )
            } else {
                reminderIcon.visibility = View.GONE
                timeTv.visibility = View.GONE
            }
        }
    }
}
