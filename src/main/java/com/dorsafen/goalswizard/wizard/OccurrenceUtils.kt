package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.wizard.database.models.SpecificType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

private fun calendarOf(date: Date): Calendar = Calendar.getInstance().apply { time = date }

/** The weekday as the tasks store it: 1 Monday .. 7 Sunday. */
private fun weekdayOf(calendar: Calendar): Int = (calendar[Calendar.DAY_OF_WEEK] + 5) % 7 + 1

/** Whole days from [from] to [to], both at midnight (daylight saving shifts rounded away). */
private fun daysBetween(from: Date, to: Date): Long =
    Math.round((to.time - from.time) / TimeUnit.DAYS.toMillis(1).toDouble())

private fun mondayOf(day: Date): Date = day.addDays(1 - weekdayOf(calendarOf(day)))

private fun monthsBetween(from: Date, to: Date): Int {
    val a = calendarOf(from)
    val b = calendarOf(to)
    return (b[Calendar.YEAR] - a[Calendar.YEAR]) * 12 + b[Calendar.MONTH] - a[Calendar.MONTH]
}

private fun String?.numbers(): List<Int> = this?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()

/**
 * Whether [day] is the [ordinal]-th (1..5, 6 = last) of the days in its month that [matches] accepts.
 */
private fun isNthOfMonth(day: Calendar, ordinal: Int, matches: (Calendar) -> Boolean): Boolean {
    if (!matches(day)) return false
    val probe = day.clone() as Calendar
    val matching = (1..day.getActualMaximum(Calendar.DAY_OF_MONTH)).filter {
        probe.set(Calendar.DAY_OF_MONTH, it)
        matches(probe)
    }
    val dayOfMonth = day[Calendar.DAY_OF_MONTH]
    return if (ordinal >= 6) matching.lastOrNull() == dayOfMonth else matching.getOrNull(ordinal - 1) == dayOfMonth
}

/** Whether [day] is the day the specific rule of [repeatDays] with [ordinal] names in its month. */
private fun isSpecificDay(day: Calendar, ordinal: Int, repeatDays: String?): Boolean =
    when (Task.getSpecificType(repeatDays)) {
        SpecificType.Day -> isNthOfMonth(day, ordinal) { true }
        SpecificType.Weekday -> isNthOfMonth(day, ordinal) { weekdayOf(it) <= 5 }
        SpecificType.WeekendDay -> isNthOfMonth(day, ordinal) { weekdayOf(it) >= 6 }
        else -> {
            val weekdays = repeatDays.numbers()
            isNthOfMonth(day, ordinal) { weekdayOf(it) in weekdays }
        }
    }

/**
 * Whether the repeat rule of this task (or, for a sub-routine without one, of its routine) puts an
 * occurrence on [day] (at midnight), between its schedule date and its end date.
 */
private fun Task.isScheduledOn(day: Date): Boolean {
    val rule = if (safeRepeatType.isNullOrEmpty()) parentRoutine ?: return false else this
    val start = (rule.safeScheduleDate ?: rule.date)?.removeTime() ?: return false
    if (day.before(start)) return false
    rule.safeEndDate?.removeTime()?.let { if (day.after(it)) return false }
    val calendar = calendarOf(day)
    val weekday = weekdayOf(calendar)
    val count = maxOf(1, rule.safeRepeatCount)
    val interval = maxOf(1, rule.safeRepetitionInterval)
    return when (rule.safeRepeatType) {
        "PerDay" -> rule.safeRepeatDays.numbers().let { it.isEmpty() || weekday in it }
        "PeriodDays" -> daysBetween(start, day) % count == 0L
        "Weekly" -> weekday in rule.safeRepeatDays.numbers() &&
                (daysBetween(mondayOf(start), mondayOf(day)) / 7) % count == 0L
        "PerWeek" -> {
            // The first repeatCount days of every interval-th week, counted from the start date
            // in the week it starts.
            val weekStart = mondayOf(day)
            (daysBetween(mondayOf(start), weekStart) / 7) % interval == 0L &&
                    daysBetween(if (start.after(weekStart)) start else weekStart, day) < rule.safeRepeatCount
        }
        "Monthly" -> {
            val dayOfMonth = calendar[Calendar.DAY_OF_MONTH]
            val lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            val days = rule.safeRepeatDays.numbers()
            monthsBetween(start, day) % count == 0 &&
                    (dayOfMonth in days || (dayOfMonth == lastDay && days.any { it > lastDay }))
        }
        "Weekly_Specific" -> monthsBetween(start, day) % interval == 0 &&
                isSpecificDay(calendar, rule.safeRepeatCount, rule.safeRepeatDays)
        "Yearly" -> {
            val sameDate = Task.getSpecificType(rule.safeRepeatDays) == SpecificType.WeekOfMonth &&
                    rule.safeRepeatDays.numbers().isEmpty()
            (calendar[Calendar.YEAR] - calendarOf(start)[Calendar.YEAR]) % interval == 0 &&
                    calendar[Calendar.MONTH] + 1 in rule.safeMonths.numbers() &&
                    if (sameDate) calendar[Calendar.DAY_OF_MONTH] == calendarOf(start)[Calendar.DAY_OF_MONTH]
                    else isSpecificDay(calendar, rule.safeRepeatCount, rule.safeRepeatDays)
        }
        else -> false
    }
}

private fun newOccurrence(task: Task, day: Date) =
    TaskOccurrence(task.objectId, task = task, date = day, time = task.safeTime?.let { toTime(it) })

/**
 * The occurrences of [task] on [day]: [stored], those stored for that day, or a new unsaved one
 * when nothing is stored and the task's rule puts one there.
 */
private fun occurrencesOn(task: Task, day: Date, stored: List<TaskOccurrence>): List<TaskOccurrence> {
    stored.forEach { it.task = task }
    return stored.ifEmpty { if (task.isScheduledOn(day)) listOf(newOccurrence(task, day)) else emptyList() }
}

/** The stored occurrences by task and by day (at midnight). */
private fun List<TaskOccurrence>.byTaskAndDay(): Map<Long, Map<Date?, List<TaskOccurrence>>> =
    groupBy { it.taskId }.mapValues { (_, list) -> list.groupBy { it.date?.removeTime() } }

/**
 * The occurrences these recurring tasks have on [date], from the stored [occurrences] or new ones
 * where nothing is stored yet. Each is also added to its task's occurrences.
 */
fun List<Task>.occurrencesWithRecurringActivities(occurrences: List<TaskOccurrence>, date: Date): List<TaskOccurrence> {
    val day = date.removeTime()
    val next = day.addDays(1)
    val ofDay = occurrences.filter { it.date?.let { d -> !d.before(day) && d.before(next) } ?: false }.groupBy { it.taskId }
    return flatMap { task ->
        occurrencesOn(task, day, ofDay[task.objectId] ?: emptyList()).also { task.occurrences.addAll(it) }
    }
}

/**
 * The occurrences of each recurring task (by its objectId, its sub-routines included) from the
 * start of the month 11 months ago up to today: stored ones, and new unsaved ones on the scheduled
 * days where nothing is stored.
 */
suspend fun occurrencesOfRecurringActivities(tasks: List<Task>): Map<Long, List<TaskOccurrence>> {
    val byTask = TaskOccurrence.get().await().byTaskAndDay()
    val today = Date().removeTime()
    val first = Calendar.getInstance().apply {
        time = today
        set(Calendar.DAY_OF_MONTH, 1)
        add(Calendar.MONTH, -11)
    }.time
    val result = mutableMapOf<Long, List<TaskOccurrence>>()
    (tasks + tasks.flatMap { it.subRoutines }).distinctBy { it.objectId }.forEach { task ->
        val stored = byTask[task.objectId] ?: emptyMap()
        val list = mutableListOf<TaskOccurrence>()
        var day = first
        while (!day.after(today)) {
            list.addAll(occurrencesOn(task, day, stored[day] ?: emptyList()))
            day = day.addDays(1)
        }
        result[task.objectId] = list
    }
    return result
}

/**
 * Moves the occurrences of "days per week" tasks that passed this week without being done to the
 * next free day of the week, from today on: the old one is marked "Rescheduled" and a new one takes
 * the free day. Gives the occurrences to save.
 */
fun List<Task>.rescheduleThisWeekOccurrencesOfWeeklyRecurringActivities(occurrences: List<TaskOccurrence>): List<TaskOccurrence> {
    val today = Date().removeTime()
    val week = (0..6).map { mondayOf(today).addDays(it) }
    val byTask = occurrences.byTaskAndDay()
    val changed = mutableListOf<TaskOccurrence>()
    filter { it.safeRepeatType == "PerWeek" }.forEach { task ->
        val stored = byTask[task.objectId] ?: emptyMap()
        val taken = week.filter { occurrencesOn(task, it, stored[it] ?: emptyList()).isNotEmpty() }.toMutableSet()
        week.filter { it.before(today) }.forEach { day ->
            occurrencesOn(task, day, stored[day] ?: emptyList()).filter { it.status.isNullOrEmpty() || it.status == "Not Started" }.forEach {
                val freeDay = week.firstOrNull { free -> !free.before(today) && free !in taken } ?: return@forEach
                taken.add(freeDay)
                it.status = "Rescheduled"
                changed.add(it)
                changed.add(newOccurrence(task, freeDay))
            }
        }
    }
    return changed
}
