/*
 * Activity result callback bound to a GoalDetailsFragment; each delivered ActivityResult, which
 * may be null, goes with that fragment to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class `GoalDetailsFragment$$ExternalSyntheticLambda1` (
    @JvmField val `f$0`: GoalDetailsFragment) : ActivityResultCallback<ActivityResult>  {
    override fun onActivityResult(result: ActivityResult?) {
        GoalDetailsFragment.`$r8$lambda$_QpGKpA1If3_Q_dhm1kx3MrBi1o`(`f$0`, result)
    }
}
