package com.dorsafen.goalswizard.ui.main.guide

/** The topics of the mini guides; All lists every topic. */
enum class MiniGuideType {
    Goals,
    Activities,
    DailyExecution,
    Journaling,
    All
}
