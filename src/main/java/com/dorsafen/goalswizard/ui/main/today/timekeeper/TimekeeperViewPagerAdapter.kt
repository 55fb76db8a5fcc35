/*
 * Gives the timekeeper pager its count pages: position 0 builds a StopwatchFragment and any other
 * position a TimerFragment.
 */
package com.dorsafen.goalswizard.ui.main.today.timekeeper

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The timekeeper's pages: the stopwatch first, then the timer. */
class TimekeeperViewPagerAdapter(activity: FragmentActivity, private val count: Int) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = count

    /**
     * With a count above 2, every page after the first would be another TimerFragment.
     */
    override fun createFragment(position: Int): Fragment =
        if (position == 0) StopwatchFragment() else TimerFragment()
}
