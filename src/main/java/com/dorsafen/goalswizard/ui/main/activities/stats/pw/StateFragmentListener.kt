package com.dorsafen.goalswizard.ui.main.activities.stats.pw

import com.dorsafen.goalswizard.ui.main.activities.stats.pw.recurring.RecurringStatsFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.todo.ToDoStatsFragment

/** Tells the stats screen which page fragments the pager created, so the share item can print them. */
interface StateFragmentListener {
    fun setTODOFragment(fragment: ToDoStatsFragment)
    fun setRecurringFragment(fragment: RecurringStatsFragment)
}
