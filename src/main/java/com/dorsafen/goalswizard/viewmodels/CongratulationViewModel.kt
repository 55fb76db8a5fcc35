package com.dorsafen.goalswizard.viewmodels

import android.app.Application
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.dialogs.CongratulationDialogFragment
import com.dorsafen.goalswizard.ui.main.googleplay.GooglePlay
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Task

/**
 * Motivation banners on completing an item (the screens ask only when the motivation banners
 * setting is on), shown through the activity's fragment manager. A completed activity gets the
 * congratulation banner at once; for a completed goal or milestone the banner is only reported
 * due, and the screen shows its own dialog or, later, postNotification. isShowFlyingImage is set
 * by the Today screen while its flying image shows.
 */
class CongratulationViewModel(private val app: Application) : AndroidViewModel(app) {
    @set:JvmName("assignFragmentManager")
    var fragmentManager: FragmentManager? = null
    private var congratulationDialogFragment: CongratulationDialogFragment? = null
    private var completedGoal: Goal? = null

    val isShowFlyingImage = MutableLiveData<Boolean>()

    fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    /** true when a banner is due for [item]: a Task or Goal whose status is "Completed". */
    fun showMotivationBanner(item: Any): Boolean {
        return when (item) {
            is Task -> {
                if (item.status != "Completed") return false
                show(R.string.motivation_banner_activity_completed, item.name)
            }
            is Goal -> {
                if (item.status != "Completed") return false
                completedGoal = item
                true
            }
            else -> false
        }
    }

    /** The banner of the goal last reported completed by showMotivationBanner. */
    fun postNotification() {
        val goal = completedGoal ?: return
        completedGoal = null
        show(R.string.motivation_banner_goal_completed, goal.name)
    }

    private fun show(textId: Int, name: String?): Boolean {
        val fragmentManager = fragmentManager ?: return false
        val dialog = CongratulationDialogFragment.newInstance()
        congratulationDialogFragment = dialog
        dialog.show(
            fragmentManager,
            null,
            R.drawable.ic_congratulation_tasks_completed_all,
            app.getString(R.string.congratulation),
            app.getString(textId),
            name
        )
        return true
    }

    fun hideMotivationBanner() {
        congratulationDialogFragment?.takeIf { it.isAdded }?.dismissDialog()
        congratulationDialogFragment = null
    }

    /** Asks the Play Store for its review sheet (it decides whether to show it). */
    fun rateAppDialog() {
        GooglePlay.requestRateApp()
    }
}
