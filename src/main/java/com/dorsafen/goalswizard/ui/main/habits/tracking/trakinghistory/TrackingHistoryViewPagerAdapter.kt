/*
 * Creates one TrackingHistoryPagerFragment per position and passes on whether the history was
 * opened from the timekeeper. The page count is fixed when the adapter is built.
 */
package com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** A page per tracked activity of the tracking history. */
class TrackingHistoryViewPagerAdapter(
    activity: FragmentActivity,
    private val maxPages: Int,
    private val fromTimekeeper: Boolean
) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = maxPages

    override fun createFragment(position: Int): Fragment =
        TrackingHistoryPagerFragment.newInstance(position, fromTimekeeper)
}
