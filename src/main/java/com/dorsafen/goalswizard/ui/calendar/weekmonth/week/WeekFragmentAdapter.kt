package com.dorsafen.goalswizard.ui.calendar.weekmonth.week

import com.dorsafen.goalswizard.ui.calendar.day.DayFragmentAdapter
import com.dorsafen.goalswizard.wizard.database.models.DataModel

/** The week view's day columns, itemWidth px wide each, side by side in a horizontal list. */
class WeekFragmentAdapter(days: List<Long>, itemWidth: Int, dataModels: Map<Long, List<DataModel>>) :
    DayFragmentAdapter(days, dataModels, itemWidth)
