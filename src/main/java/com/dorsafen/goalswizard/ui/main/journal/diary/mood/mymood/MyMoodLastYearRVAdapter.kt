package com.dorsafen.goalswizard.ui.main.journal.diary.mood.mymood

/** The mood scales of the last 12 months, a row each, as MyMoodLastWeekRVAdapter shows them. */
class MyMoodLastYearRVAdapter(
    list: List<Triple<List<Pair<String, Int>>, String, String>>
) : MyMoodLastWeekRVAdapter(list)
