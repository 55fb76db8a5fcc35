package com.dorsafen.goalswizard.ui.main.habits

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The two pages of the Habits and routines tab: habits, then other routines. */
class HabitsRoutinesPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) HabitsFragment() else OtherRoutinesFragment()
}
