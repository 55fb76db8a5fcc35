package com.dorsafen.goalswizard.viewmodels

import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.R

/**
 * The onboarding pass of a new user, shared by the screens of one activity: whether it runs, the
 * screens it went through, the tab to land on once it ends, and whether the upgrade page is due.
 */
class OnBoardingViewModel : ViewModel() {
    private var onBoardingProcess = false
    private val steps = mutableListOf<String>()
    private var destinationId = R.id.navigation_today

    var showUpgradeOptions = false

    val finalDestinationId: Int
        get() = destinationId

    fun isOnBoardingProcess(): Boolean = onBoardingProcess

    fun startOnboardingProcess() {
        onBoardingProcess = true
        steps.clear()
        destinationId = R.id.navigation_today
    }

    fun finishOnboardingProcess() {
        onBoardingProcess = false
        showUpgradeOptions = false
    }

    fun setFinalDestinationId(id: Int) {
        destinationId = id
    }

    fun addStep(name: String) {
        if (name.isNotEmpty()) steps.add(name)
    }

    /**
     * The last screen recorded, "" when none.
     */
    fun prevScreen(): String = steps.lastOrNull() ?: ""
}
