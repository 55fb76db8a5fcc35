/*
 * Shows and edits one habit's daily result, chosen by the position argument, in a pager page
 * backed by the activity-scoped TrackHabitViewModel that all pages share. Input comes from the
 * circular seek bar, the editable value field and LiveData triggers from the view model. Most of
 * it goes through updateValue, which writes the text, stores the result in the view model and
 * refreshes the difference label. Targets above 10 are handled as whole numbers; other targets are
 * handled as decimals formatted by decimalTrackHabit.
 */
package com.dorsafen.goalswizard.ui.main.habits.tracking.trackhabit

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentPagerHabitTrackBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.hideKeyboard
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.coachmarks.utility.dpToPx
import com.dorsafen.goalswizard.wizard.decimalTrackHabit

class TrackHabitPagerFragment : BaseFragment(false) {
    private var _binding: FragmentPagerHabitTrackBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Index into the view model's per-habit data, read from the arguments in onViewCreated.
     */
    private var position = 0

    private val trackHabitViewModel: TrackHabitViewModel by activityViewModels()

    /**
     * Recomputed from the view model on every read, so it always reflects the current target for
     * this position.
     */
    private val targetCount get() = trackHabitViewModel.getNumericalTarget(position)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentPagerHabitTrackBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        CoachMarkController.addPage(requireActivity(), Page.PageNames.TrackHabit)

        // Falls back to 0 when the fragment was created without arguments.
        position = arguments?.getInt(POSITION) ?: 0

        updateResult()

        // Each emitted value only acts as a trigger; the observers read this page's own data by
        // position and ignore null.
        trackHabitViewModel.setNameTrackHabit.observe(viewLifecycleOwner) {
            if (it != null)
                binding.labelNameTrackHabit.text = trackHabitViewModel.getTrackHabitName(position)
        }

        trackHabitViewModel.setDate.observe(viewLifecycleOwner) {
            if (it != null)
                binding.labelDateTrackHabit.text = trackHabitViewModel.selectedDate
        }

        trackHabitViewModel.setTarget.observe(viewLifecycleOwner) {
            if (it != null) {
                val target = trackHabitViewModel.getTargetTrackHabit(position)
                binding.labelCountTrackHabit.text = target
            }
        }

        trackHabitViewModel.setValue.observe(viewLifecycleOwner) {
            if (it != null) {
                val dailyResult = trackHabitViewModel.getDailyResult(position)
                // For example, a result of 12.7 with a target of 20 shows as "12".
                val value = if (targetCount > 10) dailyResult.toLong().toString() else decimalTrackHabit(dailyResult)
                updateValue(value)
                // The max value is set before the progress so the progress is drawn against this
                // page's target.
                binding.actionTrackHabit.maxValue = targetCount
                binding.actionTrackHabit.setProgressDisplayAndInvalidate(dailyResult)
            }
        }

        trackHabitViewModel.editTextInputType.observe(viewLifecycleOwner) {
            if (it != null) {
                if (targetCount > 10) {
                    // Above 10 the field accepts integers and the slider moves in whole steps;
                    // otherwise decimals are allowed and it moves in steps of 0.1.
                    binding.labelValueTrackHabit.setInputType(InputType.TYPE_CLASS_NUMBER)
                    binding.actionTrackHabit.step = 1.0
                } else {
                    binding.labelValueTrackHabit.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    binding.actionTrackHabit.step = 0.1
                }
            }
        }

        trackHabitViewModel.updateValue.observe(viewLifecycleOwner) {
            // The emitted value names a page; only the matching page refreshes and then sets it
            // back to null so the event is used once.
            if (it == position) {
                val dailyResult = trackHabitViewModel.getDailyResult(position)
                val value = if (targetCount > 10) dailyResult.toLong().toString() else decimalTrackHabit(dailyResult)
                updateValue(value)
                binding.actionTrackHabit.setProgressDisplayAndInvalidate(dailyResult)
                trackHabitViewModel.updateValue.value = null
            }
        }

        binding.actionTrackHabit.seekBarChangeListener = object : OnSeekBarChangedListener {
            override fun onPointsChanged(circleSeekBar: CircleSeekBar, points: Double, circle: Long) {
                // Adds the completed laps to the points within the current lap; with a target of
                // 8, circle 2 and points 3.5 give 19.5.
                val progress = points + circle * targetCount
                val value = if (targetCount > 10) progress.toLong().toString() else decimalTrackHabit(progress)
                updateValue(value)
            }
        }

        // Tapping outside the field clears its focus, which commits the typed value through the
        // focus listener.
        binding.habitTrackContainer.setOnClickListener { updateResult() }

        binding.trackHabitTextContainer.setOnClickListener { updateResult() }

        binding.labelResetTrackHabit.setOnClickListener {
            // Committing first means the typed value is stored before reset overwrites it with
            // zero.
            updateResult()
            reset()
        }

        binding.labelTrackingHistoryTrackHabit.setOnClickListener {
            trackHabitViewModel.openTrackingHistoryPage.value = true
        }

        binding.labelValueTrackHabit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                changeTextSize(s.toString())
            }
        })

        binding.labelValueTrackHabit.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard(requireActivity())
                updateResult()
            }
            // Returning false leaves the key event to the field's normal handling.
            false
        }

        binding.labelValueTrackHabit.setOnFocusChangeListener { _, b ->
            if (b) {
                // On gaining focus, a zero placeholder is cleared so the user can type a new
                // value.
                val condIntDouble = targetCount > 10 && binding.labelValueTrackHabit.text.toString() == "0"
                val condDouble = targetCount <= 10 && binding.labelValueTrackHabit.text.toString() == "0.0"

                if (condIntDouble || condDouble)
                    binding.labelValueTrackHabit.setText("")
            } else {
                var value = binding.labelValueTrackHabit.text.toString()
                if (value.toDoubleOrNull() == null) value = "0"
                val number = if (targetCount > 10) value.toDouble().toLong()
                else decimalTrackHabit(value.toDouble())
                updateValue(number.toString())
                binding.actionTrackHabit.setProgressDisplayAndInvalidate(value.toDouble())
            }
        }

        CoachMarkController.coachMarkViewList(
            CoachMarkModel(
                binding.actionTrackHabit,
                getString(R.string.drag_the_slider_to_track_your_progress),
                getViewPosition("TH_SLIDER_THUMB"),
                Page.PageNames.TrackHabit
            )
        )
    }

    /**
     * Writes zeros directly to both labels, the view model and the slider, without going through
     * updateValue.
     */
    private fun reset() {
        val value = if (targetCount > 10) "0" else "0.0"
        binding.labelDifferenceTrackHabit.text = value
        binding.labelValueTrackHabit.setText(value)
        trackHabitViewModel.setDailyResult(position, 0.0)
        binding.actionTrackHabit.setProgressDisplayAndInvalidate(0.0)
    }

    private fun updateValue(value: String) {
        binding.labelValueTrackHabit.setText(value)
        val dailyResult = value.toDouble()
        trackHabitViewModel.setDailyResult(position, dailyResult)
        // Asked for only after the new result is stored, so the difference uses it; zero or
        // negative differences show as a plain zero.
        val difference = trackHabitViewModel.getDifference(position)
        binding.labelDifferenceTrackHabit.text =
            if (difference > 0) "+ " + if (targetCount > 10) difference.toLong().toString() else decimalTrackHabit(difference)
            else if (targetCount > 10) "0" else "0.0"
    }

    private fun updateResult() {
        // Triggers the focus listener's commit branch when the field had focus.
        binding.labelValueTrackHabit.clearFocus()
    }

    private fun changeTextSize(text: String) {
        // Before layout the width is still 0, so 196 dp is used instead.
        val maxWidth: Int = if (binding.labelValueTrackHabit.width > 0) binding.labelValueTrackHabit.width
        else dpToPx(requireContext(), 196).toInt()
        // The width is split per character with integer division, then halved and kept between 2
        // and 36. For example, 400 px and "12.5" give 50, which is capped to 36.
        val textSize = (maxWidth / (if (text.isNotEmpty()) text.length else 1)) / 2f
        val newTextSize = when {
            textSize > 36f -> 36f
            textSize < 2f -> 2f
            else -> textSize
        }
        binding.labelValueTrackHabit.textSize = newTextSize
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from holding on to destroyed views.
        _binding = null
        CoachMarkController.removePage(Page.PageNames.TrackHabit)
    }

    companion object {
        private const val POSITION = "position"

        /**
         * Stores the position in the arguments so it is restored when the system recreates the
         * fragment.
         */
        fun newInstance(position: Int): TrackHabitPagerFragment {
            val args = Bundle()
            args.putInt(POSITION, position)
            val fragment = TrackHabitPagerFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
