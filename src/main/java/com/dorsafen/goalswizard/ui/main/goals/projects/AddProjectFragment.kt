/*
 * Shows a form that creates or edits a GoalType (a project) with a name, a note and a due date.
 * onCreate reads the id from the arguments, and onCreateView picks the title and inflates the
 * binding. onViewCreated then starts a main-thread coroutine that either makes a blank GoalType or
 * loads the stored one, and only after that wires the fields. Text watchers and the date picker
 * write straight into goalType, and the done menu item saves it and pops the back stack.
 */
package com.dorsafen.goalswizard.ui.main.goals.projects

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentAddProjectBinding
import com.dorsafen.goalswizard.extensions.toCalendar
import com.dorsafen.goalswizard.extensions.toDate
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.main.keyboardbulletnumber.KeyboardBulletNumber
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AddProjectFragment : BaseFragment(false) {

	private var _binding: FragmentAddProjectBinding? = null
	/**
	 * Throws if called before inflation or after onDestroyView clears _binding, so it is only
	 * valid while the view exists.
	 */
	private fun getBinding() = _binding!!

	private var goalTypeId: Long = 0
	/**
	 * Assigned inside the coroutine in onViewCreated, so menu handlers can run before it is set.
	 */
	lateinit var goalType: GoalType
	private var doneButton: MenuItem? = null
	private var fontSFProTextRegular: Typeface? = null
	private var fontSFProTextSemiBold: Typeface? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)

		// A missing arguments bundle and a missing key both give 0, which means add mode.
		goalTypeId = arguments?.getLong(EXTRA_OBJECT_ID, 0) ?: 0
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {

		if (goalTypeId == 0L) {
			setTitle(R.string.add_project)
		} else {
			setTitle(R.string.edit_project)
		}

		_binding = FragmentAddProjectBinding.inflate(inflater, container, false)
		return _binding?.root
	}

	override fun onDestroyView() {
		super.onDestroyView()

		// Clearing this lets the loading coroutine see that the view is gone after its await.
		_binding = null
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		fontSFProTextSemiBold = ResourcesCompat.getFont(requireContext(), R.font.sf_pro_text_semi_bold)
		fontSFProTextRegular = ResourcesCompat.getFont(requireContext(), R.font.sf_pro_text_regular)

		// GlobalScope is not tied to the fragment lifecycle, which is why the binding is checked
		// again after the await.
		GlobalScope.launch(Dispatchers.Main) {

			// Negative ids are treated the same as 0, so the form starts with a blank project.
			if (goalTypeId <= 0) {
				goalType = GoalType(name = "")
			} else {
				val found = GoalType.findById(goalTypeId).await()
				if (_binding == null) return@launch
				if (found == null) {
					// An id was given but no record matched, so the screen closes instead of
					// editing an empty object.
					navController?.popBackStack()
					return@launch
				}
				goalType = found
			}

			// The text is set before the watcher is added, so this initial fill does not run
			// afterTextChanged.
			getBinding().addProjectCategoryTv.setText(goalType.name)
			getBinding().addProjectCategoryTv.addTextChangedListener(object : TextWatcher {
				override fun afterTextChanged(s: Editable?) {
					goalType.name = s?.toString() ?: ""
					// doneButton is null until the options menu has been created, so the update is
					// skipped then; the bar shows the action view WToolbar made for it.
					doneButton?.actionView?.visibility = if (goalType.name.isNotBlank()) View.VISIBLE else View.GONE
				}

				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
				}

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				}
			})

			// Both helpers read goalType, so they run only after it has been assigned.
			initNote()
			initDueDate()
		}
	}

	private fun initNote() {
		getBinding().addProjectNoteTv.setText(goalType.note)

		getBinding().addProjectNoteTv.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable?) {
				goalType.note = s?.toString() ?: ""
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			}
		})

		// Each focus gain or loss of the note field is passed to
		// KeyboardBulletNumber.initBulletNumber.
		getBinding().addProjectNoteTv.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
			KeyboardBulletNumber.initBulletNumber(getBinding().addProjectNoteTv, hasFocus)
		}
	}

	private fun initDueDate() {
		getBinding().containerDueDate.root = getBinding().rootContainer
		getBinding().containerDueDate.setOnHeaderClickListener {
			getBinding().containerDueDate.collapseWithTransition(true)
		}

		val calendar = goalType.dueDate.toCalendar()
		// Calendar.MONTH and the picker's month are both zero-based, with 0 for January, so the
		// value passes through unchanged.
		getBinding().dueDateDp.init(
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH)
		) { _, year, month, dayOfMonth ->

			goalType.dueDate = toDate(year, month, dayOfMonth)

			getBinding().containerDueDate.setHeaderLabel2Text(getDateFormat(year, month, dayOfMonth))
		}

		getBinding().containerDueDate.setHeaderLabel2Text(
			if (goalType.dueDate != null) {
				getDateFormat(
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH)
				)
			} else {
				null
			}
		)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.back_done, menu)
		doneButton = menu.findItem(R.id.done)
		// The item is shown from the start only in edit mode (id > 0).
		doneButton?.isVisible = goalTypeId > 0
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.back -> {
				navController?.popBackStack()
			}
			R.id.done -> {
				// A tap that comes before loading finishes does nothing, but the event is still
				// consumed.
				if (!::goalType.isInitialized) return true
				GlobalScope.launch(Dispatchers.Main) {
					goalType.save().await()
					// The pop runs only after the save has completed.
					navController?.popBackStack()
				}
			}
		}
		// True is returned for every item, including ones not handled above.
		return true
	}

	private fun getDateFormat(year: Int, monthOfYear: Int, dayOfMonth: Int): CharSequence {

		val selectedCal = Calendar.getInstance()
		selectedCal.set(year, monthOfYear, dayOfMonth)

		val month = selectedCal.time.toStringFormat("MMM d, yyyy")
		val day = selectedCal.time.toStringFormat("EEEE")
		val text = "$day | $month".setTextAppearance(fontSFProTextSemiBold, end = day.length)
		// The day name is semi-bold and the rest is regular from day.lastIndex + 3 onward. For
		// example, "Monday" (length 6) is styled over 0..6 and the regular span starts at 8,
		// leaving the " |" at 6–7 unstyled.
		return text.setTextAppearance(fontSFProTextRegular, start = day.lastIndex + 3, end = text.length)
	}

	companion object {
		const val EXTRA_OBJECT_ID = "objectId"
	}
}
