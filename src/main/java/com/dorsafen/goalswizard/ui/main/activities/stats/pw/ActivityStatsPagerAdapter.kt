/*
 * Builds the two pages of the PW stats and hands each page to the listener in two ways: when
 * createFragment makes it, and when the activity's fragment manager starts it. Fragments that
 * FragmentStateAdapter brings back from saved state after recreation don't pass through
 * createFragment, so the start callback is the way the listener still learns of them.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.pw

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.recurring.RecurringStatsFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.todo.ToDoStatsFragment

/** The two pages of the PW stats: 0 the to-dos, 1 the recurring activities (habits only when isHabitStats). */
class ActivityStatsPagerAdapter(
    activity: FragmentActivity,
    private val isHabitStats: Boolean,
    private val listener: StateFragmentListener
) : FragmentStateAdapter(activity) {

    init {
        // With false, only fragments started directly in the activity's supportFragmentManager are
        // reported, which is where FragmentStateAdapter(activity) keeps its pages.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
                    when (f) {
                        is ToDoStatsFragment -> listener.setTODOFragment(f)
                        is RecurringStatsFragment -> listener.setRecurringFragment(f)
                    }
                }
            },
            false
        )
    }

    /**
     * The count is fixed at 2, matching the two branches of createFragment.
     */
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) {
            ToDoStatsFragment.newInstance().also { listener.setTODOFragment(it) }
        } else {
            // isHabitStats goes into the page's arguments, so the recurring page shows habits or
            // routines.
            RecurringStatsFragment.newInstance(isHabitStats).also { listener.setRecurringFragment(it) }
        }
}
