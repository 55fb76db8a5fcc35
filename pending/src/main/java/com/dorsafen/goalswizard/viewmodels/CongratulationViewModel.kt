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
 * setting is on). A completed activity gets the congratulation banner, shown through the
 * activity's fragment manager; a completed goal or milestone gets the goal screens' own dialog,
 * so here it is only reported. isShowFlyingImage is set by the Today screen while its flying
 * image shows.
 */
class CongratulationViewModel(private val app: Application) : AndroidViewModel(app) {
    private var fragmentManager: FragmentManager? = null
    private var congratulationDialogFragment: CongratulationDialogFragment? = null

    val isShowFlyingImage = MutableLiveData<Boolean>()

    fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    /** true when a banner is due for [item]: a Task or Goal whose status is "Completed". */
    fun showMotivationBanner(item: Any): Boolean {
        return when (item) {
            is Task -> {
                if (item.status != "Completed") return false
                val fragmentManager = fragmentManager ?: return false
                val dialog = CongratulationDialogFragment.newInstance()
                congratulationDialogFragment = dialog
                dialog.show(
                    fragmentManager,
                    null,
                    R.drawable.ic_congratulation_tasks_completed_all,
                    app.getString(R.string.congratulation),
                    app.getString(R.string.motivation_banner_activity_completed),
                    item.name
                )
                true
            }
            is Goal -> item.status == "Completed"
            else -> false
        }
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
