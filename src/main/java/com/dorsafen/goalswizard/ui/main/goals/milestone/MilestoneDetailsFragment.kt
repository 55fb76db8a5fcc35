/*
 * The fragment edits the view model's temporary milestone. It fills the name, note, target value,
 * unit and target date fields from tempMilestoneLiveData. On Done it hands the edited values to
 * save() and pops back. Tapping the unit field first copies the form into tempMilestone and
 * preselects the unit in UnitsViewModel, then opens the units screen. Both view models are
 * activity-scoped, so that state survives the round trip. isTargetDateSelected is shared by the
 * observer, the picker callbacks and both write paths, and decides whether a picked date or null
 * is stored.
 */
package com.dorsafen.goalswizard.ui.main.goals.milestone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentMilestoneDetailsBinding
import com.dorsafen.goalswizard.extensions.toCalendar
import com.dorsafen.goalswizard.extensions.toDate
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.units.UnitsViewModel
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.database.models.Goal
import org.json.JSONObject
import java.util.Calendar

class MilestoneDetailsFragment : BaseFragment(false) {

    private var _binding: FragmentMilestoneDetailsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; after onDestroyView clears _binding, this
     * accessor throws.
     */
    private val binding get() = _binding!!

    private val unitsViewModel by activityViewModels<UnitsViewModel>()
    /**
     * Activity scope keeps tempMilestone alive while the units fragment is on top, so edits copied
     * before navigating are still there on return.
     */
    private val milestoneDetailsViewModel by activityViewModels<MilestoneDetailsViewModel>()

    /**
     * True when the milestone already has an achieveDate or the user changes the picker, false
     * after the unset button; only while true is the picker's date saved instead of null.
     */
    private var isTargetDateSelected = false

    override val screenEventName: String = "Add_Milestone"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The onboarding view event fires only during onboarding and only when a temporary
        // username is set.
        if (onBoardingViewModel.isOnBoardingProcess()) {
            if (!PrefManager.tempUsername.isNullOrEmpty()) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingAddMilestoneView)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setTitle(milestoneDetailsViewModel.getTitle())

        _binding = FragmentMilestoneDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The set-milestone view event is sent only for new milestones, not edits.
        if (milestoneDetailsViewModel.isEdit.not()) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetMilestoneView)
        }

        // Every emission overwrites all form fields with tempMilestone values, which is why the
        // unit click copies typed text into tempMilestone before leaving.
        milestoneDetailsViewModel.tempMilestoneLiveData.observe(viewLifecycleOwner) { milestone ->

            isTargetDateSelected = milestone.achieveDate != null

            binding.etName.setText(milestone.name)
            binding.etNote.setText(milestone.note)
            // A target of zero or below shows as an empty field: 0.0 gives "", while 12.5 gives
            // "12.5".
            binding.etTargetValue.setText(if (milestone.quantitativeTarget > 0) milestone.quantitativeTarget.toString() else "")

            // With a unit set, the unit's name label and focused background replace the add icon.
            if (milestone.unitObject != null) {
                binding.unitAddTextTv.visibility = View.VISIBLE
                binding.unitAddIv.visibility = View.GONE
                binding.etUnit.background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.edit_text_x_background_focused
                )
                binding.unitAddTextTv.text = milestone.unitObject?.name.toString()
            } else {
                binding.unitAddTextTv.visibility = View.GONE
                binding.unitAddIv.visibility = View.VISIBLE
                binding.etUnit.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.collapsing_layout_background)
            }
            // Runs on every emission, so the picker and header label are re-initialised from the
            // milestone each time.
            initTargetDateSection(milestone)
        }

        binding.etUnit.setOnClickListener {

            unitsViewModel.selectedUnitLiveData.value = milestoneDetailsViewModel.tempMilestone.unitObject

            // Falls back to 0L when no unit is chosen, stored both as unitId and as the unit
            // string "0".
            val objectId = milestoneDetailsViewModel.tempMilestone.unitObject?.objectId ?: 0L

            milestoneDetailsViewModel.tempMilestone.apply {
                name = binding.etName.text.toString()
                note = binding.etNote.text.toString()
                unit = objectId.toString()
                unitId = objectId
                // A blank or unparsable target leaves the previous quantitativeTarget unchanged,
                // rather than resetting it.
                if (binding.etTargetValue.text.toString() != "") {
                    binding.etTargetValue.text.toString().toDoubleOrNull()?.let { quantitativeTarget = it }
                }
                achieveDate = if (isTargetDateSelected) {
                    toDate(binding.dpTargetDate.year, binding.dpTargetDate.month, binding.dpTargetDate.dayOfMonth)
                } else {
                    null
                }
            }

            // The bundle passes "fromMilestone" under "selectedUnitName" to the units screen.
            navController?.navigate(
                R.id.action_milestoneDetailsFragment_to_unitsFragment,
                bundleOf("selectedUnitName" to "fromMilestone")
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Returns true for every item, including ids not listed here, so all menu clicks count as
        // handled.
        when (item.itemId) {

            R.id.back -> {
                navController?.popBackStack()
            }

            R.id.done -> {
                // 0L when the milestone has no unit object.
                val unitId = milestoneDetailsViewModel.tempMilestone.unitObject?.objectId ?: 0L
                val name = binding.etName.text.toString()

                // A blank or whitespace-only name saves nothing, shows a toast and keeps the
                // screen open.
                if (name.trim() != "") {
                    val date = if (isTargetDateSelected) {
                        val year = binding.dpTargetDate.year
                        val month = binding.dpTargetDate.month
                        val day = binding.dpTargetDate.dayOfMonth
                        toDate(year, month, day)
                    } else {
                        null
                    }

                    // The target value is passed as raw text; any parsing happens inside save().
                    milestoneDetailsViewModel.save(
                        name,
                        binding.etNote.text.toString(),
                        unitId,
                        binding.etTargetValue.text.toString(),
                        date
                    )

                    // The done event is sent only for new milestones and carries the entered name.
                    if (milestoneDetailsViewModel.isEdit.not()) {
                        val props = JSONObject()
                        props.put("name", name)
                        AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.SetMilestoneDone, props)
                    }

                    navController?.popBackStack()
                } else {
                    Toast.makeText(requireContext(), getString(R.string.please_enter_mile_name), Toast.LENGTH_SHORT).show()
                }
            }
        }
        return true
    }

    private fun initTargetDateSection(milestone: Goal) = with(binding) {

        containerTargetDate.root = binding.root
        containerTargetDate.setOnHeaderClickListener {
            containerTargetDate.collapseWithTransition(true)
        }

        // This calendar seeds both the picker position and, when a date exists, the initial header
        // label.
        val calendar = milestone.achieveDate.toCalendar()

        // init() does not fire the listener itself, so the flag only becomes true when the user
        // actually changes the date.
        dpTargetDate.init(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE)
        ) { _, year, month, dayOfMonth ->

            isTargetDateSelected = true
            containerTargetDate.setHeaderLabel2Text(
                milestoneDetailsViewModel.getDateFormat(year, month, dayOfMonth)
            )
        }

        // Unsetting clears the flag and the header label but leaves the picker where it was.
        btnUnsetTargetDate.setOnClickListener {

            isTargetDateSelected = false
            containerTargetDate.setHeaderLabel2Text(null)
        }

        // The header shows a formatted date only when the milestone already had one; otherwise the
        // label is cleared.
        val initialDate = if (milestone.achieveDate != null) {
            milestoneDetailsViewModel.getDateFormat(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE)
            )
        } else {
            null
        }

        containerTargetDate.setHeaderLabel2Text(initialDate)

    }

}
