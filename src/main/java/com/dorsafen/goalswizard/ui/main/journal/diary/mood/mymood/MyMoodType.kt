package com.dorsafen.goalswizard.ui.main.journal.diary.mood.mymood

/** The period a page of the mood screen covers. */
enum class MyMoodType {
    Week, Month, Year
}
