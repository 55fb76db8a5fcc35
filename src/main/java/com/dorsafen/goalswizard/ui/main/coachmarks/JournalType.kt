package com.dorsafen.goalswizard.ui.main.coachmarks

/** The journal tab whose list reports its placeholder marks. */
enum class JournalType {
    Diary,
    Lists
}
