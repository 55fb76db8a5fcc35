/*
 * Keeps the UI state for a stats screen: display options as menu items, a subtitle naming the date
 * range of the current page, and events for printing and the selected task. initDisplayOptions
 * builds an "include" section with two toggleable children and publishes the section and its
 * children as one flat list. menuItemClick flips matching children and republishes that list, and
 * onHoldRoutines and completedRoutines read the flags back. setSubTitle formats a range that ends
 * on the stored current date.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw

import android.app.Application
import androidx.lifecycle.AndroidViewModel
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

class ActivityStatsViewModelSWGW(private val app: Application) : AndroidViewModel(app) {
    val displayOptionsLiveData = MutableLiveData<List<MenuItem>>()
    val clickToPrint by lazy {MutableLiveData<Int>()}

    val tracingHistoryPageSelectedTask by lazy {MutableLiveData<Task>()}

    /**
     * Recomputed on each publish of the options list; it keeps any selected entry, whether a
     * section or a child.
     */
    val selectedDisplayOption = displayOptionsLiveData.map { options -> options.filter { it.isSelected } }

    private var displayIncludeSection: MenuItem? = null


    val taskLiveData = Task.live

    val onHoldRoutines: Boolean get() {
        // The menu id is the string resource id widened to Long, and the result is false until
        // options are published or if the item is missing.
        return displayOptionsLiveData.value?.firstOrNull { it.id == R.string.on_hold_routines.toLong() }?.isSelected ?: false
    }
    val completedRoutines: Boolean get() {
        return displayOptionsLiveData.value?.firstOrNull { it.id == R.string.expired_routines.toLong() }?.isSelected ?: false
    }

    /**
     * Lazy, so the date is fixed once per view model; it falls back to the current time if
     * removeTime yields null.
     */
    private val currentDate by lazy { Date().removeTime() ?: Date() }

    val setSubTitle by lazy{MutableLiveData<String>()}

    /**
     * Position is matched against page ordinals, and any other position yields " - ".
     */
    fun setSubTitle(position: Int){
        var startDateTitle: String = ""
        var endDateTitle: String = ""

        if(position == ActivityStatePagePosition.Week.ordinal){
            startDateTitle = currentDate.addDays(-7).toStringFormat("MMM d")

            // The month is shown on both ends only when the range crosses months, e.g. "Feb 24 -
            // Mar 3", but "Mar 13 - 20" within March.
            if(currentDate.getMonthOfYear() != currentDate.addDays(-7).getMonthOfYear()){
                endDateTitle = currentDate.toStringFormat("MMM d")
            }else{
                endDateTitle = currentDate.toStringFormat("d")
            }
        }else if(position == ActivityStatePagePosition.Month.ordinal){
            startDateTitle = currentDate.addDays(-30).toStringFormat("MMM")

            // The year is added to the start only when the 30-day window crosses a year boundary.
            if(currentDate.getYears() != currentDate.addDays(-30).getYears()){
                startDateTitle = currentDate.addDays(-30).toStringFormat("MMM yyyy")
            }

            endDateTitle = currentDate.toStringFormat("MMM yyyy")
        }else if(position == ActivityStatePagePosition.Year.ordinal){
            startDateTitle = currentDate.addMonths(-11).toStringFormat("MMM yyyy")
            // For example, current Mar 2024 gives "Apr 2023 - Mar 2024", while Dec 2024 gives "Jan
            // - Dec 2024".
            if(currentDate.getYears() != currentDate.addMonths(-11).getYears()){
                startDateTitle = currentDate.addMonths(-11).toStringFormat("MMM yyyy")
            }else{
                startDateTitle = currentDate.addMonths(-11).toStringFormat("MMM")
            }

            endDateTitle = currentDate.toStringFormat("MMM yyyy")
        }

        setSubTitle.value = "$startDateTitle - $endDateTitle"
    }

    fun initDisplayOptions(){
        val menuItems = mutableListOf<MenuItem>()

        // Built only once, so repeat calls reuse the same objects and keep their selection state.
        if (displayIncludeSection == null) {
            displayIncludeSection = MenuItem(
                id = R.string.include.toLong(), title = app.getString(R.string.include),
                leftDrawable = R.drawable.checkbox, selectionType = MenuItemSelectionType.Multi
            )

            val section = displayIncludeSection!!

            section.items.add(
                MenuItem(
                    id = R.string.on_hold_routines.toLong(),
                    title = app.getString(R.string.on_hold_routines),
                    parentMenuItem = section
                )
            )

            section.items.add(
                MenuItem(
                    id = R.string.expired_routines.toLong(),
                    title = app.getString(R.string.expired_routines),
                    parentMenuItem = section
                )
            )

        }

        displayIncludeSection ?: return

        // The section comes first, then its children, flattened into one list.
        menuItems.add(displayIncludeSection!!)

        displayIncludeSection?.items?.let{
            for (item in it) {
                menuItems.add(item)
            }
        }

        displayOptionsLiveData.value = menuItems
    }

    fun menuItemClick(selectedMenuItem: MenuItem) {
        val items = this.displayOptionsLiveData.value ?: return
        // Only children of top-level entries are searched by id and toggled, so top-level entries
        // never change state.
        items.forEach { i ->
            val s = i.items.firstOrNull { it.id == selectedMenuItem.id }
            s?.isSelected = !s!!.isSelected
        }
        // The same list is mutated in place and reassigned so observers are notified.
        this.displayOptionsLiveData.value = items
    }

    fun clickToPrintDialog(position: Int) {
        // Forwards the page position to observers of the print event.
        clickToPrint.value = position
    }

}
