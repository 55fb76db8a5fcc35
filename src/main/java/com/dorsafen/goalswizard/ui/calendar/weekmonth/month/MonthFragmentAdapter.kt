package com.dorsafen.goalswizard.ui.calendar.weekmonth.month

import com.dorsafen.goalswizard.ui.calendar.day.DayFragmentAdapter
import com.dorsafen.goalswizard.wizard.database.models.DataModel

/** The month view's day pages: the same pages as the day view's. */
class MonthFragmentAdapter(days: List<Long>, dataModels: Map<Long, List<DataModel>>) :
    DayFragmentAdapter(days, dataModels)
