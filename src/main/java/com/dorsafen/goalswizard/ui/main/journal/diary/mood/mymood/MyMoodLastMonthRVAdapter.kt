package com.dorsafen.goalswizard.ui.main.journal.diary.mood.mymood

/** The mood scales of the last 30 days, a row each, as MyMoodLastWeekRVAdapter shows them. */
class MyMoodLastMonthRVAdapter(
    list: List<Triple<List<Pair<String, Int>>, String, String>>
) : MyMoodLastWeekRVAdapter(list)
