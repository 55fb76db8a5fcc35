/*
 * Adapter that shows a list of sub-items, each either a Task or a TaskOccurrence, with a checkbox
 * icon, a title and an optional duration. setData and setTitleTextColor only store values and
 * notify nothing, so the caller must refresh the adapter afterwards for bound rows to change. In
 * today mode, taps on an occurrence's icon send its screen position and a bitmap of the icon to
 * the listener. Every row tap sends the stored parent task.
 */
package com.dorsafen.goalswizard.ui.main.subroutines

import android.graphics.Paint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemSubTaskBinding
import com.dorsafen.goalswizard.services.OnSubroutineItemClickListener
import com.dorsafen.goalswizard.ui.positionOnScreen
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.wizard.getFromIntDuration
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

/**
 * A null listener makes every tap a no-op. isToday is fixed per adapter and switches on the state
 * icons and the strike-through styling.
 */
class SubRoutinesAdapter (private val listener: OnSubroutineItemClickListener?, private val isToday: Boolean): RecyclerView.Adapter<SubRoutinesAdapter.SubTaskHolder>() {

    /**
     * Treated as a color resource id, because it is passed to ContextCompat.getColor. When it is
     * null the titles fall back to rv_item_title_text_color.
     */
    private var titleTextColor: Int? = null

    /**
     * Both fonts stay null until the first holder is created. They are reloaded from the parent's
     * context on every onCreateViewHolder.
     */
    private var fontSFProTextMedium: Typeface? = null
    private var fontSFProDisplayMedium: Typeface? = null
    private var task: Task? = null

    /**
     * Items are expected to be Task or TaskOccurrence. Any other type gets an empty title and no
     * time.
     */
    private var subTaskList: List<Any> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubTaskHolder {
        fontSFProTextMedium = ResourcesCompat.getFont(parent.context, R.font.sf_pro_display_regular)
        fontSFProDisplayMedium = ResourcesCompat.getFont(parent.context, R.font.sf_pro_display_medium)
        val binding = ListItemSubTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SubTaskHolder(binding)
    }

    override fun getItemCount(): Int = subTaskList.size

    override fun onBindViewHolder(holder: SubTaskHolder, position: Int) {
        holder.bind(subTaskList[position])
    }

    fun setData(subTasks: List<Any>, task: Task){
        subTaskList = subTasks
        this.task = task
    }

    fun setTitleTextColor(textColor: Int) {
        titleTextColor = textColor
    }

    inner class SubTaskHolder(binding: ListItemSubTaskBinding): RecyclerView.ViewHolder(binding.root) {
        private val icon: ImageView = binding.subTaskIconIb
        private val title: TextView = binding.subTaskTitleTv
        private val reminderIcon: ImageView = binding.reminderIc
        private val timeTv: TextView = binding.subTaskTimeTv

        fun bind(subTasks: Any) {

            bindSubTaskIcon(subTasks)
            bindSubTaskName(subTasks)
            bindSubTaskTime(subTasks)


            if (isToday) {
                icon.setOnClickListener {
                    // Only occurrence rows react. The tap is ignored when the occurrence's own
                    // task is already completed.
                    val taskOccurrence = (subTasks as? TaskOccurrence) ?: return@setOnClickListener
                    if (taskOccurrence.task?.isCompleted == true) {
                        return@setOnClickListener
                    }
                    // The coordinates and the bitmap are read at tap time, so they match the icon
                    // as it is drawn then.
                    val (intValueX, intValueY) = icon.positionOnScreen
                    listener?.changeSubRoutineStateListener(taskOccurrence, intValueX, intValueY, icon.drawToBitmap())
                }
            }

            itemView.setOnClickListener {
                listener?.setOnSubRoutineItemClickListener(task)
            }
        }

        private fun bindSubTaskIcon(subTasks: Any) {
            if (isToday) {
                if (subTasks is TaskOccurrence) {
                    icon.visibility = View.VISIBLE
                    // The checks run in order: completed occurrence, then completed parent task,
                    // then skipped, then unchecked. For example, a skipped occurrence under a
                    // completed parent task shows the checked icon.
                    val iconRes =
                        if (subTasks.isCompleted) R.drawable.ic_icon_sub_task_checkbox_checked
                        else if (task?.isCompleted == true) R.drawable.ic_icon_sub_task_checkbox_checked
                        else if (subTasks.isSkipped) R.drawable.ic_icon_sub_task_checkbox_skipped
                        else R.drawable.ic_icon_sub_task_checkbox_unchecked

                    val params = icon.layoutParams as ConstraintLayout.LayoutParams
                    icon.setImageResource(iconRes)
                    icon.isEnabled = true
                    // Margins are set to zero on every bind, so a reused view keeps no earlier
                    // margins.
                    params.setMargins(0, 0, 0, 0)
                    icon.layoutParams = params

                }

            } else {
                icon.visibility = View.GONE
            }
        }

        private fun bindSubTaskName(subTasks: Any) {
            // indexOf returns the first equal element, so equal items share a number. The third
            // Task in the list shows "3. name". Only Task rows get a number.
            val number = subTaskList.indexOf(subTasks) + 1
            val subTaskName = when (subTasks) {
                is Task -> "$number. ${subTasks.name}"
                is TaskOccurrence -> subTasks.task?.name
                else -> ""
            }
            // Holders are recycled, so strike-through is cleared before it is applied; otherwise
            // a completed row's strike would carry into a reused row.
            title.paintFlags = title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            // The title is white_80 when the parent task has a loaded image. Otherwise it uses
            // titleTextColor, or the default resource when that is null.
            title.text = subTaskName?.setTextAppearance(
                fontSFProTextMedium,
                ContextCompat.getColor(itemView.context,
                    if (task!=null && task?.isImageLoaded == true) R.color.white_80 else titleTextColor ?: R.color.rv_item_title_text_color))
            // Strike-through and the medium display font apply only in today mode, and only to an
            // occurrence when it or the parent task is completed. Its color is white_80 when the
            // parent has an image file or image, and the completed-text color otherwise.
            if (isToday && subTasks is TaskOccurrence && (subTasks.isCompleted || task?.isCompleted == true)) {
                title.paintFlags =  title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                title.text = subTaskName?.setTextAppearance(
                    fontSFProDisplayMedium,
                    ContextCompat.getColor(itemView.context,
                        if (task?.imageFile!=null || task?.image!=null) R.color.white_80 else R.color.completed_sub_task_text_color))
            }
            else {
                title.paintFlags =  title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                title.text = subTaskName?.setTextAppearance(
                    fontSFProTextMedium,
                    ContextCompat.getColor(itemView.context,
                        if (task!=null && task?.isImageLoaded == true) R.color.white_80 else titleTextColor ?: R.color.rv_item_title_text_color))
            }
        }

        private fun bindSubTaskTime(subTasks: Any) {
            // The reminder icon is hidden on every bind.
            reminderIcon.visibility = View.GONE
            val duration: String
            if (subTasks is Task) {
                if (subTasks.duration > 0) {
                    timeTv.visibility = View.VISIBLE
                    duration = getFromIntDuration(subTasks.duration)
                }
                else {
                    timeTv.visibility = View.GONE
                    duration = ""
                }
            } else if (subTasks is TaskOccurrence) {
                // An occurrence with no task counts as duration zero, which hides the time.
                // Because of this check, the task and a positive duration are present before the
                // !! on the next line.
                if ((subTasks.task?.duration ?: 0) > 0) {
                    timeTv.visibility = View.VISIBLE
                    duration = getFromIntDuration(subTasks.task?.duration!!)
                } else {
                    timeTv.visibility = View.GONE
                    duration = ""
                }
            } else duration = ""
            // The color is subtitle_dark only when a parent task is set and its image is not
            // loaded. A null parent task gives white_80.
            timeTv.text = duration.setTextAppearance(
                integer = ContextCompat.getColor(itemView.context,
                    if (task!=null && task?.isImageLoaded == false) R.color.subtitle_dark else R.color.white_80))
        }
    }
}
