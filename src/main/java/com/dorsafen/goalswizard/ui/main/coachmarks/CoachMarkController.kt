/*
 * Keeps one app-wide set of coach-mark state in a companion object and turns views that pages
 * register into tooltip overlay sequences. addPage and removePage set the current page, reload its
 * limits and saved progress from coachMarkList (filled by dbList) and close any open overlay.
 * Views and placeholders flow into coachMarkViewList. Once the number of distinct positions equals
 * the page's maximum, the items after the saved position are cut to a batch and passed to
 * coachMarkList, which builds and starts a CoachMarkSequence on the activity's decor view.
 * changeItemPosition advances and stores progress, while upgradeOptionFragmentStarted and
 * upgradeOptionFragmentFinish hold batches aside and replay them.
 */
package com.dorsafen.goalswizard.ui.main.coachmarks

import android.app.Activity
import android.view.ViewGroup
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.coachmarks.configuration.CoachMarkConfig
import com.dorsafen.goalswizard.ui.main.coachmarks.configuration.CoachMarkSequence
import com.dorsafen.goalswizard.ui.main.coachmarks.utility.TypeFace
import com.dorsafen.goalswizard.wizard.database.coachmark.CoachMark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CoachMarkController {
    /**
     * All state lives in the companion, so every caller shares one controller; the init block runs
     * when the companion is first initialized.
     */
    companion object {
        /**
         * Set on each addPage call and cleared by removePage; without it no overlay starts and
         * both display sizes read as 0.
         */
        private var activity: Activity? = null
        private var coachMarkSequence: CoachMarkSequence? = null
        /**
         * Number of distinct positions that must be collected before a batch is evaluated; also
         * the point where savedPositionInList wraps back to 0.
         */
        private var maxItemCount = 0
        private var coachMarkList = mutableListOf<CoachMark>()
        /**
         * Completed rounds for the current page; tooltips are only shown while it is below 1.
         */
        private var showCount = 0
        /**
         * Last position the user has moved past; only models with a greater positionInList are
         * shown.
         */
        private var savedPositionInList = 0
        /**
         * Pending targets for the current page, with at most one entry per positionInList.
         */
        var viewList = mutableListOf<CoachMarkModel>()
        private var page = Page.PageNames.Non
        /**
         * Positions at which a shown batch ends, read from Page for the current page.
         */
        private var stopPositions = arrayOf<Int>()
        /**
         * While true, new batches are set aside in addedViewList and changeItemPosition does
         * nothing.
         */
        private var upgradeOptionFragmentVisible = false
        /**
         * Holds the batch last computed in coachMarkViewList, which upgradeOptionFragmentStarted
         * queues for replay.
         */
        private var tempList = mutableListOf<CoachMarkModel>()
        private var addedViewList = mutableListOf<CoachMarkModel>()

        init {
            initCoachMark()
        }

        fun toolTipVisibilityChanged() {
            // With the list emptied, both lookups below find no row, so showCount and
            // savedPositionInList restart at 0.
            coachMarkList.clear()
            maxItemCount = Page.getMaxCount(page)
            stopPositions = Page.stopPositions(page)
            showCount = getCoachMarkFromList()
            savedPositionInList = getPositionInList()
        }

        internal fun initCoachMark() = GlobalScope.launch(Dispatchers.Main) {
            AppDataBase.coachMarkRepository.addInitCoachMark()
        }

        /**
         * Launched without a dispatcher, so the write runs on GlobalScope's default dispatcher and
         * the caller does not wait for it.
         */
        private fun insertCoachMark(coachMark: CoachMark) = GlobalScope.launch {
            AppDataBase.coachMarkRepository.add(coachMark)
        }

        internal fun dbList(savedCoachMarkList: MutableList<CoachMark>) {
            // Keeps the given list object itself; later lookups read from it.
            coachMarkList = savedCoachMarkList
        }

        fun addPage(activity: Activity, selectedPage: Page.PageNames) {
            // The activity is refreshed even when the page is unchanged.
            this.activity = activity
            if (selectedPage != page) {
                page = selectedPage
                updateCoachMark()
            }
        }

        fun removePage(selectedPage: Page.PageNames) {
            if (selectedPage == page) {
                page = Page.PageNames.Non
                // Runs while coachMarkSequence is still set, so its overlay can be closed before
                // both references are dropped.
                updateCoachMark()
                activity = null
                coachMarkSequence = null
            }
        }

        private fun updateCoachMark() {
            maxItemCount = Page.getMaxCount(page)
            stopPositions = Page.stopPositions(page)
            showCount = getCoachMarkFromList()
            savedPositionInList = getPositionInList()
            viewList.clear()
            coachMarkSequence?.closeOverlay()
        }

        /**
         * Registers placeholder entries with no view for list positions of the current page, so
         * the collected count can reach maxItemCount; a placeholder blocks every later position
         * until a real view replaces it.
         */
        fun rvGroupAdapterEmptyItems() {
            when (page) {
                Page.PageNames.TodayFragment -> {
                    addEmptyItem(getViewPosition("TF_RV_ITEM"))
                    addEmptyItem(getViewPosition("TF_RV_ITEM_BURGER"))
                }
                Page.PageNames.ActivitiesFragment -> {
                    addEmptyItem(getViewPosition("ACF_RV_ITEM_1"))
                    addEmptyItem(getViewPosition("ACF_RV_ITEM_2"))
                    addEmptyItem(getViewPosition("ACF_RV_ITEM_BURGER"))
                }
                Page.PageNames.DailyReflectionsFragment -> {
                    addEmptyItem(getViewPosition("DRF_RV_ITEM"))
                }
                Page.PageNames.GoalsFragment -> {
                    addEmptyItem(getViewPosition("GF_RV_ITEM_BURGER"))
                    addEmptyItem(getViewPosition("GF_RV_ITEM"))
                }
                Page.PageNames.GoalPlanFragment -> {
                    addEmptyItem(getViewPosition("GPF_RV_ITEM_BURGER"))
                    addEmptyItem(getViewPosition("GPF_RV_ITEM_CHECK_COMPLETE"))
                }
                else -> {
                }
            }
        }

        fun rvGroupAdapterEmptyItemsJournal(journalTyp: JournalType) {
            if (page == Page.PageNames.JournalFragment)
                when (journalTyp) {
                    JournalType.Diary -> {
                        // Diary placeholders are only added before any progress has been saved for
                        // the page.
                        if (savedPositionInList == 0) {
                            addEmptyItem(getViewPosition("JLF_MENU_ITEM_ADD"))
                            addEmptyItem(getViewPosition("JLF_RV_ITEM_PLUS"))
                            addEmptyItem(getViewPosition("JLF_RV_ITEM_ARROW"))
                            addEmptyItem(getViewPosition("JLF_RV_ITEM"))
                        }
                    }
                    JournalType.Lists -> {
                        addEmptyItem(getViewPosition("JLF_RV_ITEM_PLUS"))
                        addEmptyItem(getViewPosition("JLF_RV_ITEM_ARROW"))
                        addEmptyItem(getViewPosition("JLF_RV_ITEM"))
                    }
                }
        }

        private fun addEmptyItem(position: Int) {
            coachMarkViewList(CoachMarkModel(null, "", position, page))
        }

        /**
         * Only takes effect while the current page is DiaryDetailFragment, since coachMarkViewList
         * drops models for other pages.
         */
        fun addEmptyItemDiaryDetailFragment(position: Int) {
            coachMarkViewList(CoachMarkModel(null, "", position, Page.PageNames.DiaryDetailFragment))
        }

        fun coachMarkViewList(coachMarkModel: CoachMarkModel) {
            // A position of -1 is ignored entirely.
            if (coachMarkModel.positionInList == -1) return
            if (coachMarkModel.pageName == page) {
                var new = true
                viewList.forEachIndexed { index, coachMarkModel1 ->
                    if (coachMarkModel1.positionInList == coachMarkModel.positionInList) {
                        // A view replaces a placeholder; otherwise a replacement needs a view with
                        // nonzero width and height, and a duplicate position never adds a second
                        // entry.
                        if (coachMarkModel1.view == null && coachMarkModel.view != null)
                            viewList[index] = coachMarkModel
                        else if ((coachMarkModel.view?.height ?: 0) != 0 && (coachMarkModel.view?.width ?: 0) != 0)
                            viewList[index] = coachMarkModel
                        new = false
                    }
                }
                if (new) viewList.add(coachMarkModel)
                // Evaluation happens only when the count is exactly maxItemCount; viewList is
                // cleared below, so the next round starts empty.
                if (viewList.size == maxItemCount) {
                    viewList.sortBy { it.positionInList }
                    tempList = mutableListOf()
                    viewList.forEach {
                        // Example: saved 0, positions 1 to 6 and stopPositions [3, 5]; all six
                        // pass here, and if each has a view the stop position 3 keeps 1, 2 and 3.
                        if (it.positionInList > savedPositionInList)
                            tempList.add(it)
                    }
                    // Items are taken in order until the first one without a view
                    val modelsWithView = mutableListOf<CoachMarkModel>()
                    for (model in tempList) {
                        if (model.view != null) {
                            modelsWithView.add(model)
                        } else break
                    }
                    // First stop position after the saved one limits what is shown now
                    var stopPosition =
                            -1
                    for (position in stopPositions) {
                        if (position > savedPositionInList) {
                            stopPosition = position
                            break
                        }
                    }
                    tempList = mutableListOf()
                    // With no stop position after the saved one, every leading model with a view
                    // is shown.
                    if (stopPosition != -1)
                        modelsWithView.indices.forEach { index ->
                            if (modelsWithView[index].positionInList <= stopPosition)
                                tempList.add(modelsWithView[index])
                        } else tempList = modelsWithView
                    viewList.clear()
                    // activity is read again with ?: return because it is a mutable shared
                    // property.
                    if (showCount < 1 && PrefManager.toolTip && activity != null)
                        coachMarkList(activity ?: return, tempList)
                }
            }
        }

        private fun coachMarkList(
            activity: Activity,
            views: MutableList<CoachMarkModel>
        ) {
            if (views.size > 0) {
                if (!upgradeOptionFragmentVisible) {
                    coachMarkSequence = CoachMarkSequence(activity)
                    val config = CoachMarkConfig(activity)
                    config.setInfoTextTypeface(TypeFace.ITALIC)
                    config.setInfoTextTypeface(TypeFace.NORMAL)
                    for (i in views.indices) {
                        // Each item gets its index in this batch, not its positionInList.
                        coachMarkSequence?.setSequenceConfig(config)
                        views[i].view?.let {
                            coachMarkSequence?.addItem(
                                    it,
                                views[i].text,
                                    i
                            )
                        }
                    }
                    coachMarkSequence?.start(activity.window.decorView as ViewGroup)
                    // A fresh list replaces viewList, so targets registered from here on start a
                    // new round.
                    viewList = mutableListOf()
                } else addedViewList.addAll(views)
            }
        }

        fun upgradeOptionFragmentStarted() {
            upgradeOptionFragmentVisible = true
            // Only an open overlay is saved: its batch, still in tempList, is queued for replay
            // and the overlay is closed.
            if (coachMarkSequence?.overlay?.isNotEmpty() == true) {
                addedViewList.addAll(tempList)
                coachMarkSequence?.closeOverlay()
            }
        }

        fun upgradeOptionFragmentFinish() {
            upgradeOptionFragmentVisible = false
            // viewList now refers to the same list object as addedViewList, so the clear below
            // empties both unless coachMarkList has already assigned viewList a new list.
            viewList = addedViewList
            if (addedViewList.isNotEmpty()) {
                if (showCount < 1 && PrefManager.toolTip && activity != null)
                    coachMarkList(activity ?: return, viewList)
                addedViewList.clear()
            }
        }

        fun changeItemPosition() {
            if (!upgradeOptionFragmentVisible) {
                // Example with maxItemCount 6: a saved position of 5 becomes 6, so showCount rises
                // to 1 and the position returns to 0, which stops further showing on that page.
                savedPositionInList += 1
                if (savedPositionInList >= maxItemCount) {
                    showCount += 1
                    savedPositionInList = 0
                }
                // Stored asynchronously; the in-memory values above are what the next batch uses.
                insertCoachMark(CoachMark(page.name, savedPositionInList, showCount))
            }
        }

        /**
         * Returns the showCount of the first row for the current page, or 0 when none matches.
         */
        private fun getCoachMarkFromList(): Int {
            coachMarkList.forEach {
                if (page.name == it.pageName)
                    return it.showCount
            }
            return 0
        }

        /**
         * Returns the positionInList of the first row for the current page, or 0 when none
         * matches.
         */
        private fun getPositionInList(): Int {
            coachMarkList.forEach {
                if (page.name == it.pageName)
                    return it.positionInList
            }
            return 0
        }

        /**
         * Both sizes read 0 while no activity is set.
         */
        fun getDisplayWidth(): Int {
            return activity?.resources?.displayMetrics?.widthPixels ?: 0
        }

        fun getDisplayHeight(): Int {
            return activity?.resources?.displayMetrics?.heightPixels ?: 0
        }
    }
}
