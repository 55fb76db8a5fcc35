/*
 * Shows a dialog where the user can view and change a habit's recorded value for one date, using a
 * circular seek bar and an editable number field that stay in sync. When targetCount exceeds 10,
 * values are whole numbers with a step of 1; otherwise they are formatted by decimalTrackHabit
 * with a step of 0.1. Seek-bar moves and field edits both pass through updateValue, which also
 * shows the gain over the opening value. Tapping the containers or pressing Enter clears the
 * field's focus, and the focus listener then pushes the typed number to the bar. The cancel button
 * hands the field's number to listener's onSave and closes the dialog.
 */
package com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentHabitTrackDialogBinding
import com.dorsafen.goalswizard.ui.main.coachmarks.utility.dpToPx
import com.dorsafen.goalswizard.ui.main.habits.tracking.trackhabit.CircleSeekBar
import com.dorsafen.goalswizard.ui.main.habits.tracking.trackhabit.OnSeekBarChangedListener
import com.dorsafen.goalswizard.wizard.decimalTrackHabit

class TrackingHistoryDialog(
    private val name: String = "",
    private val date: String = "",
    private val target: String = "",
    private val targetCount: Double = 0.0,
    private var value: Double = 0.0,
    var listener: TrackingHistoryTodayChangeListener? = null
) : DialogFragment() {

    /**
     * Captured once at construction, so it stays the opening value while value changes;
     * updateValue measures the difference shown against it.
     */
    private val initialValue: Double = value
    private var _binding: FragmentHabitTrackDialogBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy the fragment manager recreates (rotation, process restore) has none of its
        // caller's data or listener, so it closes at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentHabitTrackDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding.habitTrackContainer.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.item_shape)
        binding.labelNameTrackHabit.text = name
        binding.labelDateTrackHabit.text = date
        binding.labelCountTrackHabit.text = target

        // Integer mode truncates rather than rounds, e.g. targetCount 20 and value 7.9 shows "7".
        if (targetCount > 10) {
            updateValue(value.toLong().toString())
        } else {
            updateValue(value.decimalTrackHabit())
        }

        binding.actionTrackHabit.maxValue = targetCount
        binding.actionTrackHabit.setProgressDisplayAndInvalidate(value)

        binding.labelResetTrackHabit.setOnClickListener {
            reset()
        }

        binding.habitTrackContainer.setOnClickListener {
            updateResult()
        }

        binding.trackHabitTextContainer.setOnClickListener {
            updateResult()
        }

        // The saved number is parsed from the field rather than taken from value, so typed text is
        // saved even if it was never synced to the bar; empty or non-numeric text saves 0.0.
        binding.trackingHistoryDialogBtnCancel.setOnClickListener {
            val valueString: String =
                binding.labelValueTrackHabit.text.toString()
            var valueDouble = 0.0

            if (valueString.isNotEmpty()) {
                valueDouble = valueString.toDoubleOrNull() ?: 0.0
            }
            listener?.onSave(valueDouble)
            dialog?.dismiss()
        }

        if (targetCount > 10) {
            binding.labelValueTrackHabit.inputType = InputType.TYPE_CLASS_NUMBER
            binding.actionTrackHabit.step = 1.0
        } else {
            binding.labelValueTrackHabit.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            binding.actionTrackHabit.step = 0.1
        }

        binding.actionTrackHabit.seekBarChangeListener = object : OnSeekBarChangedListener {
            override fun onPointsChanged(
                circleSeekBar: CircleSeekBar,
                points: Double,
                circleCount: Long
            ) {

                // The bar reports points within the current lap plus the count of completed laps,
                // so the total adds whole targets, e.g. targetCount 5, circleCount 2, points 1.5
                // gives 11.5.
                value = points + circleCount * targetCount

                val representingValue = if (targetCount > 10)
                    value.toLong().toString()
                else
                    value.decimalTrackHabit()
                updateValue(representingValue)
            }
        }
        binding.labelValueTrackHabit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                changeTextSize(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        // Returning false leaves the key event to the field's default handling after syncing and
        // hiding the keyboard.
        binding.labelValueTrackHabit.setOnKeyListener { view, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                updateResult()
                hideKeyboardInAndroidFragment(view)
            }
            false
        }
        // Losing focus normalises the text and moves the bar to it; gaining focus clears a bare
        // zero so typing starts on an empty field.
        binding.labelValueTrackHabit.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // An empty or unparseable field is treated as zero so the parse below has a number to read.
                val valueEdit = binding.labelValueTrackHabit.text.toString()
                    .takeIf { it.toDoubleOrNull() != null } ?: "0"
                // In integer mode a typed "4.7" becomes "4" in the field, but the bar below is set
                // to the untruncated 4.7.
                val representingValue = if (targetCount > 10)
                    valueEdit.toDouble().toLong().toString()
                else
                    valueEdit.toDouble().decimalTrackHabit()
                updateValue(representingValue)
                binding.actionTrackHabit.setProgressDisplayAndInvalidate(valueEdit.toDouble())

            } else if (targetCount > 10 && binding.labelValueTrackHabit.text.toString() == "0" || targetCount <= 10 && binding.labelValueTrackHabit.text.toString() == "0.0") {
                binding.labelValueTrackHabit.setText("")
            }
        }
    }

    private fun hideKeyboardInAndroidFragment(v: View) {
        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Writes both labels directly and zeroes value, so the bar, field and difference all read
     * zero; onSave is not called here.
     */
    private fun reset() {
        if (targetCount > 10) {
            binding.labelDifferenceTrackHabit.text = "0"
            binding.labelValueTrackHabit.setText("0")
        } else {
            binding.labelDifferenceTrackHabit.text = "0.0"
            binding.labelValueTrackHabit.setText("0.0")
        }
        value = 0.0
        binding.actionTrackHabit.setProgressDisplayAndInvalidate(value)
    }

    private fun updateValue(representingValue: String) {
        binding.labelValueTrackHabit.setText(representingValue)
        val valueDouble = representingValue.toDouble()
        if (valueDouble > initialValue) {
            val difference = valueDouble - initialValue
            if (targetCount > 10)
                binding.labelDifferenceTrackHabit.text = "+ ${difference.toLong()}"
            else
                binding.labelDifferenceTrackHabit.text = "+ ${difference.decimalTrackHabit()}"
        } else {
            if (targetCount > 10)
                binding.labelDifferenceTrackHabit.text = "0"
            else
                binding.labelDifferenceTrackHabit.text = "0.0"
        }
    }

    // Scales the value text to the field width per character, kept between 2 and 36.
    private fun changeTextSize(text: String) {
        // Before layout the field reports width 0, so a width of 196 dp converted to pixels is
        // used instead.
        var width: Int = if (binding.labelValueTrackHabit.width > 0) {
            binding.labelValueTrackHabit.width
        } else {
            dpToPx(requireContext(), 196).toInt()
        }
        // The width is divided by the character count in integer division, e.g. 196 and "12" give
        // 98, which halves to 49 and is capped at 36.
        val proportion = width / if (text.isNotEmpty()) text.length else 1
        var progressSize = proportion / 2f
        if (progressSize > 36f) {
            progressSize = 36f
        } else if (progressSize < 2f) {
            progressSize = 2f
        }
        binding.labelValueTrackHabit.textSize = progressSize
    }

    private fun updateResult() {
        // Clearing focus runs the focus listener's lose-focus branch, which is what syncs the
        // typed value to the bar.
        binding.labelValueTrackHabit.clearFocus()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        // Builds a plain Dialog on the hosting activity using the fragment's theme.
        return object : Dialog(activity, theme) {}
    }
}
