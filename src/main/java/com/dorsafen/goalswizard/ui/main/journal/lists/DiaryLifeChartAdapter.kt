package com.dorsafen.goalswizard.ui.main.journal.lists

import android.view.View

/** The life areas of a "My Life Chart" diary entry (name, value 0-10), shown as the mood scales are; a tap on a row calls clickListener. */
class DiaryLifeChartAdapter(
    list: List<Pair<String, Int>>,
    clickListener: View.OnClickListener
) : DiaryMoodMeterAdapter(list, clickListener)
