package com.dorsafen.goalswizard.ui.main.coachmarks

/**
 * The pages that show coach marks, and the marks of each page in the order they are shown. A mark's key names it
 * where its view registers (getViewPosition); its position is its place in its page's list, from 1.
 */
object Page {

    enum class PageNames {
        Non,
        TodayFragment,
        ActivitiesFragment,
        GoalsFragment,
        GoalPlanFragment,
        GoalDetailsFragment,
        DailyReflectionsFragment,
        DiaryDetailFragment,
        HabitsFragment,
        JournalFragment,
        MorningThoughtsFragment,
        MidDayCheckInFragment,
        TrackHabit
    }

    internal val marks: Map<PageNames, List<String>> = mapOf(
        PageNames.TodayFragment to listOf(
            "TF_MORNING_ROUTINE", "TF_RV_ITEM", "TF_RV_ITEM_BURGER", "TF_RV_ITEM_TRACK_PROGRESS_1",
            "TF_MENU_ITEM_SORTED", "TF_MENU_ITEM_SETTINGS"
        ),
        PageNames.ActivitiesFragment to listOf(
            "ACF_ADD_ACTIVITY", "ACF_RV_ITEM_1", "ACF_RV_ITEM_2", "ACF_RV_ITEM_BURGER", "ACF_MENU_ITEM_SORTED",
            "ACF_MENU_ITEM_STATS"
        ),
        PageNames.GoalsFragment to listOf("GF_RV_ITEM", "GF_RV_ITEM_BURGER", "GF_MENU_ITEM_DISPLAY_OPTIONS", "GF_MENU_ITEM_STATS"),
        PageNames.GoalPlanFragment to listOf("GPF_BURGER", "GPF_RV_ITEM_CHECK_COMPLETE", "GPF_RV_ITEM_BURGER", "GPF_MENU_ITEM_STATS"),
        PageNames.GoalDetailsFragment to listOf("GDF_FIRST_ITEM_PLUS", "GDF_SECOND_ITEM_PLUS"),
        PageNames.DailyReflectionsFragment to listOf("DRF_RV_ITEM", "DRF_MENU_ITEM_SORTED"),
        PageNames.DiaryDetailFragment to listOf("DF_RV_BURGER"),
        PageNames.HabitsFragment to listOf("HF_MENU_ITEM_STATS"),
        PageNames.JournalFragment to listOf(
            "JLF_MENU_ITEM_ADD", "JLF_RV_ITEM_PLUS", "JLF_RV_ITEM_ARROW", "JLF_RV_ITEM", "JDF_MENU_ITEM_CHECK_YOURSELF"
        ),
        PageNames.MorningThoughtsFragment to listOf("MTF_SELECT_ADD_CATEGORIES", "MTF_RV_ITEM_PLUS"),
        PageNames.TrackHabit to listOf("TH_SLIDER_THUMB")
    )

    fun getMaxCount(page: PageNames): Int = marks[page]?.size ?: 0

    /** Positions after which the rest of a page's marks wait for a later visit; none on any page. */
    fun stopPositions(page: PageNames): Array<Int> = arrayOf()
}

/** A mark's position on its page (from 1), or -1 for an unknown key. */
fun getViewPosition(key: String): Int {
    Page.marks.values.forEach { keys ->
        val index = keys.indexOf(key)
        if (index != -1) return index + 1
    }
    return -1
}

@JvmName("viewPositionOf")
fun String.getViewPosition(): Int = getViewPosition(this)
