/*
 * Activity result callback tied to a GoalDetailsFragment; each returned ActivityResult, possibly
 * null, is handed with that fragment to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class `GoalDetailsFragment$$ExternalSyntheticLambda22` (
    @JvmField val `f$0`: GoalDetailsFragment) : ActivityResultCallback<ActivityResult>  {
    override fun onActivityResult(result: ActivityResult?) {
        GoalDetailsFragment.`$r8$lambda$jyPqZzdr57e48z5v3sLAGEIy8ck`(`f$0`, result)
    }
}
