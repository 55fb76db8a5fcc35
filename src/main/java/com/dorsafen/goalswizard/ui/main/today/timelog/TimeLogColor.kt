package com.dorsafen.goalswizard.ui.main.today.timelog

/** One item's part of the day's time spent: its colour and shadow (colour resources), name and share (0..1). */
data class TimeLogColor(val colorId: Int, val shadowColorId: Int, val name: String, val percent: Float)
