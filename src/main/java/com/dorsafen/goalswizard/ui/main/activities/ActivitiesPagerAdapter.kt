package com.dorsafen.goalswizard.ui.main.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.Wizard

/**
 * The two pages of the Activities tab: the to-do list (position 0) and the recurring list (position 1).
 * toDoPage and recurringPage are the pages once created (send / print uses them).
 */
class ActivitiesPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var toDoPage: ActivitiesTabFragment? = null
    var recurringPage: ActivitiesTabFragment? = null

    override fun getCount() = 2

    override fun getItem(position: Int): Fragment =
        ActivitiesTabFragment.newInstance(position == 1)

    override fun instantiateItem(container: android.view.ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as ActivitiesTabFragment
        if (position == 0) toDoPage = fragment else recurringPage = fragment
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence =
        Wizard.instance.context.getString(if (position == 0) R.string.to_do else R.string.recurring)
}
