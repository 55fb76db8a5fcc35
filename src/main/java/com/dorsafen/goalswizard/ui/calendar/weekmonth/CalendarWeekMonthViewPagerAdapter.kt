package com.dorsafen.goalswizard.ui.calendar.weekmonth

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dorsafen.goalswizard.ui.calendar.weekmonth.month.CalendarMonthFragment
import com.dorsafen.goalswizard.ui.calendar.weekmonth.week.CalendarWeekFragment

/** The landscape calendar's two pages: the week (0) and the month (1), as selectedWeekMonthMode numbers them. */
class CalendarWeekMonthViewPagerAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) CalendarWeekFragment() else CalendarMonthFragment()
}
