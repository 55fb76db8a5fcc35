/*
 * Relays SingleDateAndTimePicker date changes to onPickerDateChanged together with the binding,
 * fragment and layout captured at construction.
 */
package com.dorsafen.goalswizard.ui.main.activities

import androidx.constraintlayout.widget.ConstraintLayout
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.dorsafen.goalswizard.databinding.SelectTimePickerContainerBinding
import java.util.Date

class ActivityDetailsFragmentExternalSyntheticLambda107(
    val binding: SelectTimePickerContainerBinding,
    val fragment: ActivityDetailsFragment,
    val layout: ConstraintLayout
) : SingleDateAndTimePicker.OnDateChangedListener {

    /**
     * Both displayed and date reach onPickerDateChanged unchanged, after the three captured values
     * in constructor order.
     */
    override fun onDateChanged(displayed: String, date: Date) {
        ActivityDetailsFragment.onPickerDateChanged(binding, fragment, layout, displayed, date)
    }
}
