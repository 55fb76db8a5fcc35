/*
 * Routes clicks to onTimePickerClick along with the fragment and the time-picker binding fixed at
 * construction, so every click this instance handles refers to that same container.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View
import com.dorsafen.goalswizard.databinding.SelectTimePickerContainerBinding

class ActivityDetailsFragmentExternalSyntheticLambda105(
    val fragment: ActivityDetailsFragment,
    val binding: SelectTimePickerContainerBinding
) : View.OnClickListener {

    override fun onClick(view: View) {
        ActivityDetailsFragment.onTimePickerClick(fragment, binding, view)
    }
}
