/*
 * Keeps the stats screen's display menu as one flat list: a "display" header, then its three
 * single-choice children, optionally followed by an "include" header and its two multi-choice
 * children. initDisplayOptions must run first, because the other mutators return early while the
 * list value is null. Clicks flip the items' isSelected flags in place and republish the same
 * list. That one value drives selectedDisplayOption and the two include getters. Picking a display
 * option also recomputes the subtitle range.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.pw

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuItemSelectionType
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.extensions.addMonths
import com.dorsafen.goalswizard.extensions.getMonthOfYear
import com.dorsafen.goalswizard.extensions.getYears
import com.dorsafen.goalswizard.ui.main.activities.ActivityStatePagePosition
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.Task
import java.util.Date

class ActivityStatsViewModel(private val app: Application) : AndroidViewModel(app) {

    val displayOptionsLiveData = MutableLiveData<List<MenuItem>>()
    /**
     * Built once and kept, so its children keep their selection across removal and re-adding.
     */
    private var displayIncludeSection: MenuItem? = null

    /**
     * Include children can also be selected, so they are skipped here. This leaves the selected
     * display choice.
     */
    val selectedDisplayOption: LiveData<MenuItem> =
        displayOptionsLiveData.map { list: List<MenuItem> ->
            list.find { it.isSelected && it.parentMenuItem != displayIncludeSection }!!
        }

    val taskLiveData: LiveData<List<Task>> = Task.getLive()

    /**
     * Reads the list's current value directly; false while the list is unset or the include
     * section is absent.
     */
    val onHoldRoutines: Boolean
        get() = displayOptionsLiveData.value?.
        find { it.id == R.string.on_hold_routines.toLong() }?.isSelected ?: false

    val completedRoutines: Boolean
        get() = displayOptionsLiveData.value?.
        find { it.id == R.string.expired_routines.toLong() }?.isSelected ?: false

    /**
     * Lazy, so it is fixed at first use for this view model's life; it falls back to the current
     * instant when removeTime gives null.
     */
    private val currentDate by lazy {
        Date().removeTime() ?: Date()
    }

    val setSubTitle by lazy {
        MutableLiveData<String>()
    }

    /**
     * Positions not matching a Week, Month or Year ordinal leave both parts empty, publishing " -
     * ".
     */
    fun setSubTitle(position: Int) {
        var startDate = ""
        var endDate = ""
        when {
            position == ActivityStatePagePosition.Week.ordinal -> {
                val date = currentDate.addDays(-7)
                startDate = date.toStringFormat("MMM d")
                // The month is repeated on the end only when the range crosses months; from day 20
                // back 7 days to day 13 prints "MMM 13 - 20".
                endDate = if (currentDate.getMonthOfYear() != date.getMonthOfYear()) {//Different months
                    currentDate.toStringFormat("MMM d")
                } else {
                    currentDate.toStringFormat("d")
                }
            }
            position == ActivityStatePagePosition.Month.ordinal -> {
                val date = currentDate.addDays(-30)
                endDate = currentDate.toStringFormat("MMM yyyy")
                // The year appears on the start only when the 30 days back fall in the previous
                // year; the end always shows it.
                startDate = if (currentDate.getYears() != date.getYears()) {//Different years
                    date.toStringFormat("MMM yyyy")
                } else {
                    date.toStringFormat("MMM")
                }
            }
            position == ActivityStatePagePosition.Year.ordinal -> {
                // Going back 11 months spans 12 calendar months including the current one.
                val date = currentDate.addMonths(-11)
                endDate = currentDate.toStringFormat("MMM yyyy")
                startDate = if (currentDate.getYears() != date.getYears()) {//Different years
                    date.toStringFormat("MMM yyyy")
                } else {
                    date.toStringFormat("MMM")
                }
            }
        }
        setSubTitle.value = "$startDate - $endDate"
    }

    fun initDisplayOptions(){
        // Built as a MutableList because addIncludeSection and removeIncludeSection cast the
        // published value back to MutableList.
        val list = mutableListOf<MenuItem>()

        val section = MenuItem(
            id = R.string.display.toLong(),
            title = app.getString(R.string.display),
            leftDrawable = R.drawable.radio_button,
            selectionType = MenuItemSelectionType.Single
        )

        section.items.add(
            MenuItem(
                isSelected = true,
                id = R.string.last_week_stats.toLong(),
                title = app.getString(R.string.last_week_stats),
                parentMenuItem = section
            )
        )
        section.items.add(
            MenuItem(
                id = R.string.last_month_stats.toLong(),
                title = app.getString(R.string.last_month_stats),
                parentMenuItem = section
            )
        )
        section.items.add(
            MenuItem(
                id = R.string.last_year_stats.toLong(),
                title = app.getString(R.string.last_year_stats),
                parentMenuItem = section
            )
        )

        // Each header is placed before its children, so the menu renders as section then options.
        list.add(section)
        list.addAll(section.items)
        section.items[0].isSelected = true

        displayOptionsLiveData.value = list
    }

    fun addIncludeSection(){
        // Returns if initDisplayOptions has not published a list yet.
        val list = displayOptionsLiveData.value as? MutableList<MenuItem> ?: return
        if(displayIncludeSection == null){
            displayIncludeSection = MenuItem(
                id = R.string.include.toLong(),
                title = app.getString(R.string.include),
                leftDrawable = R.drawable.checkbox,
                selectionType = MenuItemSelectionType.Multi
            )
            displayIncludeSection!!.items.add(
                MenuItem(
                    id = R.string.on_hold_routines.toLong(),
                    title = app.getString(R.string.on_hold_routines),
                    parentMenuItem = displayIncludeSection!!
                )
            )
            displayIncludeSection!!.items.add(
                MenuItem(
                    id = R.string.expired_routines.toLong(),
                    title = app.getString(R.string.expired_routines),
                    parentMenuItem = displayIncludeSection!!
                )
            )
        }
        // Appended after the display options, so the include section always sits last.
        list.add(displayIncludeSection!!)
        list.addAll(displayIncludeSection!!.items)
        displayOptionsLiveData.value = list
    }

    fun removeIncludeSection(){
        // Local copy of the field so the nullable property can be used without !! below.
        val displayIncludeSection = displayIncludeSection ?: return
        val list = displayOptionsLiveData.value as? MutableList<MenuItem> ?: return
        // Removing when absent is a no-op, and it skips republishing.
        if (!list.contains(displayIncludeSection)){
            return //It does not exist
        }
        list.remove(displayIncludeSection)
        displayIncludeSection.items.forEach { list.remove(it) }
        displayOptionsLiveData.value = list
    }

    private fun setSubTitlePosition(newSelectedItemId: Long?) {
        // Maps the week, month and year item ids to 0, 1 and 2; any other id falls back to 0.
        setSubTitle(
            when {
                newSelectedItemId == R.string.last_week_stats.toLong() -> {
                    0
                }
                newSelectedItemId == R.string.last_month_stats.toLong() -> {
                    1
                }
                newSelectedItemId == R.string.last_year_stats.toLong() -> {
                    2
                }
                else -> {
                    0
                }
            }
        )
    }

    /**
     * Runs against every entry in the flat list. For an include child, each entry whose items hold
     * the clicked id toggles that child. For a display option, only the display header's children
     * are set radio-style, and the subtitle is recomputed. The same list instance is then
     * republished so observers re-run.
     */
    fun menuItemClick(selectedMenuItem: MenuItem) {
        val list = displayOptionsLiveData.value ?: return
        list.forEach {
            if (selectedMenuItem.parentMenuItem ==  displayIncludeSection) {
                val includeOption = it.items.find { i -> i.id == selectedMenuItem.id }

                includeOption?.let {include ->
                    include.isSelected = !include.isSelected
                }

            }
            else if (it.id == R.string.display.toLong()) {
                it.items.forEach { displayOption ->
                    displayOption.isSelected = displayOption.id == selectedMenuItem.id
                }
                setSubTitlePosition(selectedMenuItem.id)
            }
        }
        displayOptionsLiveData.value = list
    }
}
