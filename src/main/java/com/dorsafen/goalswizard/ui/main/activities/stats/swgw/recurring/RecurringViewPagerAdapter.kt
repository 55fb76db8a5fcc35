package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The tracker's tabs (stats, results, time), or the time tab alone when opened from the time log. */
class RecurringViewPagerAdapter(
    activity: AppCompatActivity,
    private val count: Int,
    private val fromTimeLog: Boolean
) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = count

    override fun createFragment(position: Int): Fragment =
        ActivityRecurringStatsFragment.getInstance(position, fromTimeLog)
}
