package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import java.util.Calendar
import java.util.Date

/** The counts of one month; [month] counts from 0 as Calendar does. */
data class YearlyStatsObject(
    var year: Int,
    var month: Int,
    var value: Int? = null,
    var completedObjectsCount: Int = 0,
    var allObjectsCount: Int = 0
) {
    companion object {
        /** The [numberOfMonths] months up to the current one, newest first. */
        fun yearlyStatsObjectsWithNumberOfMonths(numberOfMonths: Int): List<YearlyStatsObject> {
            val calendar = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
            val months = mutableListOf<YearlyStatsObject>()
            repeat(numberOfMonths) {
                months.add(YearlyStatsObject(calendar[Calendar.YEAR], calendar[Calendar.MONTH]))
                calendar.add(Calendar.MONTH, -1)
            }
            return months
        }
    }
}

/** How many of the activities of a day or period were completed, out of all of them. */
data class CompletedVSAllObject(
    var completedTasksCount: Int = 0,
    var allTasksCount: Int = 0,
    var date: Date = Date()
)

/** Missed and completed occurrences of a recurring activity over the last 7 days, and over the last 30 (_Monthly). */
data class MissedVSCompletedObject(
    var missedTasksCount: Int = 0,
    var completedTasksCount: Int = 0,
    var missedTasksCount_Monthly: Int = 0,
    var completedTasksCount_Monthly: Int = 0
)

private val TaskOccurrence.isLeftOut: Boolean
    get() = status == "Skipped" || status == "Rescheduled"

/**
 * The completed and all counts of an occurrence, as the to-do stats count them: an occurrence done
 * several times a day counts each time.
 */
private fun TaskOccurrence.completedAndAll(): Pair<Int, Int> =
    if (repeatsMoreThanOncePerDay) Pair(completionCount, perDayFrequency)
    else Pair(if (isCompleted) 1 else 0, 1)

private fun Date.monthKey(): Pair<Int, Int> =
    Calendar.getInstance().let {
        it.time = this
        Pair(it[Calendar.YEAR], it[Calendar.MONTH])
    }

/** The last 12 months, oldest first, with the completed and all counts of [counts] added by month. */
private fun <T> yearlyStats(items: List<T>, date: (T) -> Date?, counts: (T) -> Pair<Int, Int>?): List<YearlyStatsObject> {
    val months = YearlyStatsObject.yearlyStatsObjectsWithNumberOfMonths(12).reversed()
    items.forEach { item ->
        val key = date(item)?.monthKey() ?: return@forEach
        val (completed, all) = counts(item) ?: return@forEach
        months.firstOrNull { it.year == key.first && it.month == key.second }?.let {
            it.completedObjectsCount += completed
            it.allObjectsCount += all
        }
    }
    return months
}

/** Completed and all to-dos by month of their date, over the last 12 months, oldest first. */
fun calculateYearlyStatsWithActivities(tasks: List<Task>): List<YearlyStatsObject> =
    yearlyStats(tasks, { it.date }) { Pair(if (it.isCompleted) 1 else 0, 1) }

/** Completed and all occurrences by month, over the last 12 months, oldest first; skipped and rescheduled ones left out. */
fun calculateYearlyStatsWithOccurrences(occurrences: List<TaskOccurrence>): List<YearlyStatsObject> =
    yearlyStats(occurrences, { it.date }) { if (it.isLeftOut) null else it.completedAndAll() }

/** Occurrences dated from [from] to today. */
private fun List<TaskOccurrence>.since(from: Date): List<TaskOccurrence> {
    val end = Date().removeTime().addDays(1)
    return filter { occurrence -> occurrence.date?.let { !it.before(from) && it.before(end) } ?: false }
}

private fun List<TaskOccurrence>.completedVSAll(from: Date): CompletedVSAllObject =
    CompletedVSAllObject(date = from).also { result ->
        since(from).filter { !it.isLeftOut }.forEach {
            val (completed, all) = it.completedAndAll()
            result.completedTasksCount += completed
            result.allTasksCount += all
        }
    }

/** Completed against all occurrences over the last 7 days, the last 30 days and the last 12 months. */
fun calculateCompletedAndUncompletedOccurrencesCountWithOccurrences(
    occurrences: List<TaskOccurrence>
): Triple<CompletedVSAllObject, CompletedVSAllObject, CompletedVSAllObject> {
    val today = Date().removeTime()
    val yearStart = Calendar.getInstance().apply {
        time = today
        set(Calendar.DAY_OF_MONTH, 1)
        add(Calendar.MONTH, -11)
    }.time
    return Triple(
        occurrences.completedVSAll(today.addDays(-6)),
        occurrences.completedVSAll(today.addDays(-29)),
        occurrences.completedVSAll(yearStart)
    )
}

/**
 * Missed and completed occurrences over the last 7 and 30 days. An occurrence of today not done
 * yet is not missed. Null without occurrences.
 */
fun calculateMissedAndCompletedOccurrencesCountWithOccurrences(
    occurrences: List<TaskOccurrence>
): MissedVSCompletedObject? {
    if (occurrences.isEmpty()) return null
    val today = Date().removeTime()
    fun count(from: Date): Pair<Int, Int> {
        var missed = 0
        var completed = 0
        occurrences.since(from).filter { !it.isLeftOut }.forEach {
            when {
                it.isCompleted -> completed += 1
                it.date?.before(today) == true -> missed += 1
            }
        }
        return Pair(missed, completed)
    }
    val (weekMissed, weekCompleted) = count(today.addDays(-6))
    val (monthMissed, monthCompleted) = count(today.addDays(-29))
    return MissedVSCompletedObject(weekMissed, weekCompleted, monthMissed, monthCompleted)
}

/**
 * The state of each of the last [days] days, newest first: 1 completed, 0 skipped, -1 missed, -2 not
 * done (missed, or still open today), null when nothing was scheduled that day.
 */
private fun dayStates(occurrences: List<TaskOccurrence>, task: Task, days: Int): List<Int?> {
    val today = Date().removeTime()
    val start = task.safeScheduleDate?.removeTime()
    return (0 until days).map { offset ->
        val day = today.addDays(-offset)
        if (start != null && day.before(start)) return@map null
        val dayOccurrences = occurrences.filter { it.date?.removeTime() == day && it.status != "Rescheduled" }
        val counted = dayOccurrences.filter { it.status != "Skipped" }
        when {
            dayOccurrences.isEmpty() -> null
            counted.isEmpty() -> 0
            counted.all { it.isCompleted } -> 1
            counted.any { it.status == "Missed" } -> -1
            else -> -2
        }
    }
}

/** The day states of [task]'s occurrences over the last 7 days and the last 30 days, newest first. */
fun calculateWeeklyAndMonthlyStatsWithOccurrences(
    occurrences: List<TaskOccurrence>,
    task: Task
): Pair<List<Int?>, List<Int?>> = Pair(dayStates(occurrences, task, 7), dayStates(occurrences, task, 30))
