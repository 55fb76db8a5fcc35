/*
 * Keeps a map from position to the page fragment the pager holds now. instantiateItem fills it and
 * destroyItem empties it, so the journal screen can reach a live page through the get*Fragment
 * accessors.
 */
package com.dorsafen.goalswizard.ui.main.journal

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R

/** The three journal pages: 0 Diary, 1 Notes, 2 Lists, each a JournalTabFragment. */
class JournalPagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /** The pages the pager holds now, by position. */
    private val pages = HashMap<Int, Fragment>()

    override fun getCount(): Int = 3

    override fun getItem(position: Int): Fragment = JournalTabFragment.newInstance(position)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super may return a fragment restored from saved state without calling getItem, so the
        // map is filled here rather than in getItem.
        val fragment = super.instantiateItem(container, position) as Fragment
        pages[position] = fragment
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        pages.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Without an application context the page has no title.
        val context = ApplicationUtil.appContext ?: return null
        // Any position other than 0 and 1 is titled Lists.
        return when (position) {
            0 -> context.getString(R.string.diary)
            1 -> context.getString(R.string.notes)
            else -> context.getString(R.string.lists)
        }
    }

    /** The Diary page, or null while the pager has not created it. */
    fun getDiaryFragment(): Fragment? = pages[0]

    /**
     * Null while the pager does not hold the Notes page.
     */
    fun getNoteFragment(): Fragment? = pages[1]

    fun getListFragment(): Fragment? = pages[2]
}
