/*
 * Builds the rows of a daily time log from a mixed list of Task, TaskOccurrence and TotalTimeLog
 * items. Each row shows a planned duration, a time spent value and a bar sized by the ratio of the
 * two. bind reads the item at its position, copies the needed fields into locals, then sets
 * labels, picker visibility and click handlers; a total row gets a reduced layout instead. Whether
 * each row's two hour/minute pickers are open is stored in flags on the Task objects, so opening
 * one clears every flag in data and redraws the whole list. Picker changes are written straight
 * into the model objects and then reported through TimeLogListener.
 */
package com.dorsafen.goalswizard.ui.main.today.timelog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.TimeLogItemBinding
import com.dorsafen.goalswizard.ui.main.today.timekeeper.TimekeeperUnitType
import com.dorsafen.goalswizard.wizard.getDuration
import com.dorsafen.goalswizard.wizard.getFromIntDuration
import com.dorsafen.goalswizard.wizard.getTimeSpentTimeLogShort
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

/**
 * data is the single list read by both the adapter and every holder. Items of any type other than
 * the three handled in bind are shown with empty defaults.
 */
internal class TimeLogAdapter(private var data: List<Any>, private val timeLogListener: TimeLogListener): RecyclerView.Adapter<TimeLogAdapter.TimeLogViewHolder>() {

    inner class TimeLogViewHolder(binding: TimeLogItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private val labelTitle: TextView = binding.labelTitle
        private val labelPlannedDurationTime: TextView = binding.labelPlannedDurationTime
        private val labelValueTimeLogItem: TextView = binding.labelValueTimeLogItem
        private val actionStartActivity: ImageView = binding.actionStartActivity
        private val actionPlannedDurationContainer: ConstraintLayout = binding.actionPlannedDurationContainer
        private val plannedDurationPicker: ConstraintLayout = binding.plannedDurationPickerContainer
        private val actionTimeSpentContainer: ConstraintLayout = binding.actionTimeSpentContainer
        private val timeSpentPicker: ConstraintLayout = binding.timeSpentPickerContainer
        private val ivPlannedDuration: ImageView = binding.imageViewPlannedDuration
        private val ivTimeSpent: ImageView = binding.imageViewTimeSpent
        private val npHoursPlannedDuration: NumberPicker = binding.npHoursPlannedDuration
        private val npMinutesPlannedDuration: NumberPicker = binding.npMinutesPlannedDuration
        private val npHoursTimeSpent: NumberPicker = binding.npHoursTimeSpent
        private val npMinutesTimeSpent: NumberPicker = binding.npAlarmMinutesTimeSpent
        private val labelTotalContainer: ConstraintLayout = binding.labelTotalContainer
        private val labelTitleContainer: ConstraintLayout = binding.labelTitleContainer
        private val timeLogItemPercent: View = binding.timeLogItemPercent
        private val timeLogItemPercentContainer: ConstraintLayout = binding.timeLogItemPercentContainer

        /**
         * Planned duration is treated as minutes and time spent as seconds throughout. For
         * example, a duration of 30 with 900 spent fills half the bar.
         */
        fun bind(position: Int) {
            val obj: Any = data[position]
            var name = ""
            var nameValue = ""
            var durationValue = 0
            var timeSpentValue = 0.0
            var timeSpentText = ""
            var timeduration = 0
            var inSetId = 0L
            var task: Task? = null
            var totalLabel = false

            if (obj is Task) {
                name = obj.name ?: ""
                nameValue = getDuration(obj)
                durationValue = obj.duration
                timeduration = obj.duration
                timeSpentValue = obj.targetValue
                inSetId = obj.objectId
                task = obj
            } else if (obj is TaskOccurrence) {
                name = obj.task?.name ?: ""
                nameValue = obj.task?.let { getDuration(it) } ?: ""
                durationValue = obj.task?.duration ?: 0
                timeduration = obj.task?.duration ?: 0
                // A non-empty result on the occurrence wins; otherwise the task's targetValue is
                // used as text. Either way a string such as "1800" becomes 1800.0 on the next
                // line.
                timeSpentText = if (obj.result.isNullOrEmpty()) obj.task?.targetValue?.toString() ?: "" else obj.result!!
                timeSpentValue = if (timeSpentText.isNotEmpty()) timeSpentText.toDouble() else 0.0
                inSetId = obj.task?.objectId ?: 0
                task = obj.task
            } else if (obj is TotalTimeLog) {
                durationValue = obj.duration
                timeSpentValue = obj.result
                totalLabel = true
            }

            labelTotalContainer.visibility = if(totalLabel) View.VISIBLE else View.GONE
            labelTitleContainer.visibility = if(totalLabel) View.GONE else View.VISIBLE

            // Visibility is set again on every bind because holders are recycled and may still
            // carry a previous row's state.
            timeSpentPicker.visibility = if (task != null && task.showTimeSpentPicker) View.VISIBLE else View.GONE
            plannedDurationPicker.visibility = if (task != null && task.showPlannedDurationPicker) View.VISIBLE else View.GONE
            if(!totalLabel) {
                labelTitle.text = name
                // An icon replaces the planned duration text when that text is empty. The time
                // spent icon likewise shows only when the value is zero.
                ivPlannedDuration.visibility = if (nameValue.isEmpty()) View.VISIBLE else View.GONE
                labelPlannedDurationTime.text = nameValue
                ivTimeSpent.visibility = if (timeSpentValue == 0.0) View.VISIBLE else View.GONE
                labelValueTimeLogItem.text = getTimeSpentTimeLogShort(timeSpentValue)

                actionPlannedDurationContainer.setOnClickListener {
                    // Rows with an inSetId of 0 ignore taps, so the picker cannot be opened for
                    // them.
                    if (inSetId != 0L) {
                        // for open/close picker
                        val stateShow = (task != null && task.showPlannedDurationPicker)
                        closeAllPicker()
                        task?.let { it.showPlannedDurationPicker = !stateShow }
                        notifyDataSetChanged()
                    }
                }

                actionTimeSpentContainer.setOnClickListener {
                    if (inSetId != 0L) {
                        // for open/close picker
                        val stateShow = (task != null && task.showTimeSpentPicker)
                        closeAllPicker()
                        task?.let { it.showTimeSpentPicker = !stateShow }
                        notifyDataSetChanged()
                    }
                }

                actionStartActivity.setOnClickListener {
                    // The raw item is passed on, whichever of the handled types it is.
                    timeLogListener.openTimeKeeper(obj)
                }

                // Picker values and listeners are reapplied on every bind, so a recycled holder
                // writes to this row's objects and not to an earlier one's.
                timePickerPlannedDuration(timeduration, task)
                timePickerTimeSpent(timeSpentValue, obj)
            }else{
                timeSpentPicker.visibility = View.GONE
                plannedDurationPicker.visibility = View.GONE
                ivPlannedDuration.visibility = View.GONE
                // On the total row the summed duration is formatted with getFromIntDuration
                // instead of getDuration.
                labelPlannedDurationTime.text = getFromIntDuration(durationValue)
                ivTimeSpent.visibility = View.GONE
                labelValueTimeLogItem.text = getTimeSpentTimeLogShort(timeSpentValue)
            }
            // The bar is sized for every row type, the total row included.
            setViewBackgroundPercent(durationValue, timeSpentValue)
        }

        /**
         * Clears both flags on every task reachable from data, including tasks held by
         * occurrences. This keeps at most the single toggled picker open after the redraw.
         */
        private fun closeAllPicker(){
            for(obj in data){
                if(obj is Task){
                    obj.showPlannedDurationPicker = false
                    obj.showTimeSpentPicker = false
                }else if(obj is TaskOccurrence){
                    obj.task?.showPlannedDurationPicker = false
                    obj.task?.showTimeSpentPicker = false
                }
            }
        }

        /**
         * Splits minutes into picker values, e.g. 135 gives 2 hours and 15 minutes; zero or a
         * negative value leaves both at 0. hours and minutes are captured by both listeners, so
         * changing one wheel keeps the other's last choice when duration is rebuilt as hours * 60
         * + minutes.
         */
        private fun timePickerPlannedDuration(time: Int, tc: Task?){
            var hours = 0
            var minutes = 0
            if(time > 0){
                minutes = time % 60
                if(time >= 60){
                    hours = time / 60
                }
            }

            npHoursPlannedDuration.wrapSelectorWheel = false
            npHoursPlannedDuration.minValue = 0
            // The hours wheel only offers 0 to 23.
            npHoursPlannedDuration.maxValue = 23
            npHoursPlannedDuration.value = hours

            npHoursPlannedDuration.setOnValueChangedListener { _, _, newVal ->
                hours = newVal
                tc?.let { it.duration = (hours * 60) + minutes }
                timeLogListener.setDuration(tc)
            }

            npMinutesPlannedDuration.wrapSelectorWheel = false
            npMinutesPlannedDuration.minValue = 0
            npMinutesPlannedDuration.maxValue = 59
            npMinutesPlannedDuration.value = minutes

            npMinutesPlannedDuration.setOnValueChangedListener { _, _, newVal ->
                minutes = newVal
                tc?.let { it.duration = (hours * 60) + minutes }
                timeLogListener.setDuration(tc)
            }
        }

        /**
         * Splits seconds into picker values: 5430 gives 1 hour and 30 minutes, with leftover
         * seconds dropped. Anything under 60 leaves both at 0. As in the planned duration picker,
         * both listeners share hours and minutes.
         */
        private fun timePickerTimeSpent(timeSpent: Double, any: Any?){
            var hours = 0
            var minutes = 0

            if(timeSpent >= 60){
                minutes = (timeSpent % 3600 / 60).toInt()
                if(timeSpent >= 3600){
                    hours = (timeSpent / 3600).toInt()
                }
            }

            npHoursTimeSpent.wrapSelectorWheel = false
            npHoursTimeSpent.minValue = 0
            npHoursTimeSpent.maxValue = 23
            npHoursTimeSpent.value = hours

            npHoursTimeSpent.setOnValueChangedListener { _, _, newVal ->
                hours = newVal
                setTimeSpent(hours, minutes, any)
            }

            npMinutesTimeSpent.wrapSelectorWheel = false
            npMinutesTimeSpent.minValue = 0
            npMinutesTimeSpent.maxValue = 59
            npMinutesTimeSpent.value = minutes

            npMinutesTimeSpent.setOnValueChangedListener { _, _, newVal ->
                minutes = newVal
                setTimeSpent(hours, minutes, any)
            }
        }

        /**
         * Converts the picker values back to seconds, e.g. 1 hour 30 minutes gives 5400. A Task
         * stores this as targetValue, while an occurrence stores it as the result string. The unit
         * is filled only when empty: TIMER for a positive value, STOPWATCH for zero. The listener
         * receives the object in the slot matching its type, with the other slot null.
         */
        private fun setTimeSpent(hours: Int, minutes: Int, any: Any?){
            val value = ((hours * 60) + minutes) * 60
            if(any is Task){
                any.targetValue = value.toDouble()
                if(any.unit.isNullOrEmpty()){
                    any.unit = if(value > 0) TimekeeperUnitType.TIMER.value else TimekeeperUnitType.STOPWATCH.value
                }
                timeLogListener.setTimeSpent(any, null)
            }else if(any is TaskOccurrence){
                any.result = value.toString()
                if(any.unit.isNullOrEmpty()){
                    any.unit = if(value > 0) TimekeeperUnitType.TIMER.value else TimekeeperUnitType.STOPWATCH.value
                }
                timeLogListener.setTimeSpent(null, any)
            }
        }

        private fun setViewBackgroundPercent(duration: Int, timeSpent: Double){
            // Seconds spent are divided by the duration converted to seconds. A zero or negative
            // duration gives an empty bar.
            var percent = if(duration > 0) (timeSpent.toFloat() / (duration * 60).toFloat()) else 0f
            // A ratio above 1, such as 5400 seconds against 60 minutes (1.5), is capped at full
            // width and drawn with the alternate shape to mark the overrun.
            if(percent > 1f){
                percent = 1f
                timeLogItemPercent.background = ContextCompat.getDrawable(this.itemView.context, R.drawable.time_log_percent_more_than_one_view_background_shape)
            }else{
                timeLogItemPercent.background = ContextCompat.getDrawable(this.itemView.context, R.drawable.time_log_percent_view_background_shape)
            }

            val layoutParams = timeLogItemPercentContainer.layoutParams as ConstraintLayout.LayoutParams
            // matchConstraintPercentWidth sizes the container as a fraction of its
            // ConstraintLayout parent. The change only takes effect after the requestLayout that
            // follows.
            layoutParams.matchConstraintPercentWidth = percent
            timeLogItemPercentContainer.requestLayout()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLogViewHolder {
        // attachToRoot is false because RecyclerView attaches the holder's view itself.
        val take = TimeLogItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TimeLogViewHolder(take)
    }

    override fun onBindViewHolder(holder: TimeLogViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        return data.count()
    }

    /**
     * Replaces the whole list and rebinds every row without diffing. Picker flags stay with the
     * new list's Task objects.
     */
    fun setData(newData: List<Any>){
        this.data = newData
        notifyDataSetChanged()
    }
}
