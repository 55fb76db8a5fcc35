package com.dorsafen.goalswizard.wizard.database.models

import android.content.Context
import android.text.format.DateFormat
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * An item of a journal list (listId). A reminder is reminderDate (the day) plus reminderTime
 * ("HH:mm").
 */
@Entity(tableName = "swListItem")
class SWListItem : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var listId: Long = 0
    var name: String = ""
    var note: String = ""
    var color: String = ""
    var status: String? = null
    var priority: String? = null
    var reminderDate: Date? = null
    var reminderTime: String? = null

    @Ignore
    var hasFocus: Boolean = false
    @Ignore
    var visible: Boolean = true
    @Ignore
    var positionInList: Int = 0

    val priorityLevel: PriorityType?
        get() = when (priority) {
            "Normal" -> PriorityType.Normal
            "High" -> PriorityType.High
            "Highest" -> PriorityType.Highest
            else -> null
        }

    /** Drops a reminder whose time has passed. */
    fun checkReminder() {
        val parts = reminderTime?.split(":") ?: return
        val day = reminderDate ?: return
        val cal = Calendar.getInstance().apply {
            time = day
            set(Calendar.HOUR_OF_DAY, parts.getOrNull(0)?.toIntOrNull() ?: 0)
            set(Calendar.MINUTE, parts.getOrNull(1)?.toIntOrNull() ?: 0)
        }
        if (cal.timeInMillis < System.currentTimeMillis()) {
            reminderDate = null
            reminderTime = null
        }
    }

    /** The reminder day and time as the device shows times. */
    fun getTime(context: Context): String {
        val time = reminderTime ?: return ""
        val parsed = SimpleDateFormat("HH:mm", Locale.US).parse(time) ?: return ""
        val timeText = DateFormat.getTimeFormat(context).format(parsed)
        val dayText = reminderDate?.let { SimpleDateFormat("MMM d", Locale.getDefault()).format(it) } ?: return timeText
        return "$dayText, $timeText"
    }

    companion object : ModelCompanion<SWListItem>(SWListItem::class) {
        /** The item as text to share. */
        fun textOfListItem(item: SWListItem, isHTML: Boolean): String {
            val mark = if (item.status == "Completed") "[x] " else "[ ] "
            return mark + item.name + if (isHTML) "<br>" else "\n"
        }
    }
}
