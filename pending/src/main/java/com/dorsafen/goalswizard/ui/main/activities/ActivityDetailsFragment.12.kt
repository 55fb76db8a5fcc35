package com.dorsafen.goalswizard.ui.main.activities

import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import org.json.JSONObject

class ActivityDetailsFragment : BaseFragment() {

    private fun backStack() {
        if (onBoardingViewModel.isOnBoardingProcess()) {
            // During onboarding with a pending temporary username, back leads to sign-up instead,
            // and the final destination is stored first so sign-up knows which tab to land on
            // afterwards.
            if (PrefManager.getTempUsername()?.isNotEmpty() == true) {
                if (activityDetailsViewModel.state == ActivityDetailState.FIRST_ACTIVITY) {
                    // The "SuccessWizard" flavor lands on the habits and routines tab, the others
                    // on activities; this mapping must match the one below.
                    if (ApplicationUtil.flavor == "SuccessWizard") {
                        onBoardingViewModel.setFinalDestinationId(R.id.habits_routines_fragment)
                    } else {
                        onBoardingViewModel.setFinalDestinationId(R.id.navigation_activities)
                    }
                } else {
                    onBoardingViewModel.setFinalDestinationId(R.id.navigation_today)
                }
                navigateToFragment(
                    R.id.activityDetailsFragment,
                    R.id.action_activityDetailsFragment_to_signUpFragment
                )
                // Returning here keeps the bottom-nav branch below from also navigating.
                return
            }
        }
        if (activityDetailsViewModel.state == ActivityDetailState.FIRST_ACTIVITY) {
            if (ApplicationUtil.flavor == "SuccessWizard") {
                mainActivity?.bottomNav?.selectedItemId = R.id.habits_routines_fragment
            } else {
                mainActivity?.bottomNav?.selectedItemId = R.id.navigation_activities
            }
        } else if (activityDetailsViewModel.state == ActivityDetailState.FIRST_MORNING_ROUTINE) {
            mainActivity?.bottomNav?.selectedItemId = R.id.navigation_today
        } else if (activityDetailsViewModel.state == ActivityDetailState.ADD_ROUTINE) {
            // Reselect the current tab
            val itemId = mainActivity?.bottomNav?.selectedItemId
            if (itemId != null) {
                mainActivity?.bottomNav?.selectedItemId = itemId
            }
        } else {
            // Any other state pops the back stack; with no controller, back does nothing.
            navController?.popBackStack()
        }
    }

    private fun openDialog(title: String, message: String) {
        val bundle = bundleOf(
            "triggered_by" to "$message",
            "previous_screen" to screenEventName
        )
        val data = JSONObject().apply {
            put("layout", "Upgrade Account Popup")
            // Values are read back from the bundle so the analytics event and the upgrade page get
            // the same trigger and previous screen.
            put("triggered_by", bundle.getString("triggered_by"))
            put("previous_screen", bundle.getString("previous_screen"))
        }

        Singular.eventJSON("subscription_impression", data)
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom)
        )
        builder.setTitle(title)
        builder.setMessage(message)

        builder.setPositiveButton(getText(R.string.ok)) { _, _ ->
            openUpgradeAccountPage(
                R.id.activityDetailsFragment,
                R.id.action_activityDetailsFragment_to_accountStatusFragment,
                R.id.action_activityDetailsFragment_to_accountStatusNewFragment,
                bundle
            )
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    override fun onDetach() {
        // Both bitmap references are cleared before detaching; postValue may be called from any
        // thread.
        activityDetailsViewModel.bitmap = null
        filesViewModel.bitmapLiveData.postValue(null)
        super.onDetach()
    }
}
