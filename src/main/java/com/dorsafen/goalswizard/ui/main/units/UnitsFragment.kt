/*
 * Shows a list of units that the user can pick from, extend with custom entries or swipe to
 * delete, then hands the chosen unit back to the details screen that opened it. The selection
 * lives in an activity-scoped UnitsViewModel, and LiveData observers mirror its data set and
 * selection into the adapter. In onCreate the caller's page marker is read from the arguments, and
 * onOptionsItemSelected uses it to pick which of three shared view models receives the unit.
 * Either menu action pops the back stack, and the shared selection is then cleared.
 */
package com.dorsafen.goalswizard.ui.main.units

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ItemTouchHelper
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentUnitsBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.goals.goaldetails.GoalDetailsViewModel
import com.dorsafen.goalswizard.ui.main.goals.milestone.MilestoneDetailsViewModel
import com.dorsafen.goalswizard.wizard.database.models.Unit

class UnitsFragment: BaseFragment(false) {

    companion object {
        /**
         * Argument key whose value is compared below against "fromGoal", "fromActivity" and
         * "fromMilestone", so it carries the source page rather than a unit name.
         */
        const val EXTRA_SELECTED_UNIT_NAME = "selectedUnitName"
    }

    private var _binding: FragmentUnitsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; at other times _binding is null and this
     * access throws.
     */
    private val binding get() = _binding!!

    /**
     * activityViewModels shares each instance with the activity's other fragments, which is how
     * the chosen unit reaches the goal, milestone and activity screens.
     */
    private val unitsViewModel: UnitsViewModel by activityViewModels()
    private val goalDetailsViewModel: GoalDetailsViewModel by activityViewModels()
    private val milestoneDetailsViewModel: MilestoneDetailsViewModel by activityViewModels()
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * Stays empty when the argument is missing, and then the set action matches no branch and only
     * navigates back.
     */
    private var fromPage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // requireArguments throws if the fragment was created without a bundle.
        val bundle = requireArguments()
        fromPage = bundle.getString(EXTRA_SELECTED_UNIT_NAME, "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.units)
        _binding = FragmentUnitsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Empty text is ignored; otherwise the unit is created, and the field is cleared and loses
        // focus.
        binding.addCustomUnit.setOnClickListener {
            if (binding.etUnit.text.toString().isNotEmpty()) {
                unitsViewModel.create(binding.etUnit.text.toString())
                binding.etUnit.text = null
                binding.etUnit.clearFocus()
            }
        }

        val adapter = UnitsAdapter()
        binding.rvUnits.adapter = adapter
        adapter.setOnClickListener {
            // The click only writes the selection; the observer below pushes it into the adapter,
            // so any writer of selectedUnitLiveData also updates the highlight.
            unitsViewModel.selectedUnitLiveData.value = it
        }

        unitsViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
            adapter.setDataSet(it)
        }
        unitsViewModel.selectedUnitLiveData.observe(viewLifecycleOwner) {
            adapter.setSelectedUnit(it)
        }

        val swipeMenu = RecyclerViewSwipeMenu(requireContext(), binding.rvUnits)
        ItemTouchHelper(swipeMenu).attachToRecyclerView(binding.rvUnits)

        // Only ACTION_DOWN events from the shared touch stream reach the swipe menu; other actions
        // are dropped.
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner) {
            if (it?.action == MotionEvent.ACTION_DOWN) {
                swipeMenu.onActionDown(it)
            }
        }

        // Only custom units can be deleted from the swipe menu
        swipeMenu.setOnClickListener { item, position ->
            if (item.itemId == R.id.delete) {
                // A null result, like a unit whose category is not "Custom", leaves the list
                // untouched.
                val unit = adapter.getObject(position) as Unit?
                if (unit != null && unit.category == "Custom") {
                    unitsViewModel.delete(unit)
                    // Notifying the adapter and setting it on the RecyclerView again redraws every
                    // row after the delete.
                    adapter.notifyDataSetChanged()
                    binding.rvUnits.adapter = adapter
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.close_set, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.close -> {
                val navController = navController
                navController?.popBackStack()
            }
            R.id.set -> {

                // Typed text becomes a new unit only when nothing is selected, and the value
                // handed back below is read from selectedUnitLiveData after that call.
                if (binding.etUnit.text.toString().isNotEmpty() && unitsViewModel.selectedUnitLiveData.value == null) {
                    unitsViewModel.create(binding.etUnit.text.toString())
                    binding.etUnit.text = null
                    binding.etUnit.clearFocus()
                }
                // Hand the selected unit back to the screen that opened this one
                when (fromPage) {
                    "fromGoal" -> goalDetailsViewModel.tempGoal.unitObject = unitsViewModel.selectedUnitLiveData.value
                    "fromActivity" -> activityDetailsViewModel.setTargetUnit(unitsViewModel.selectedUnitLiveData.value)
                    "fromMilestone" -> milestoneDetailsViewModel.getTempMilestone().unitObject = unitsViewModel.selectedUnitLiveData.value
                }

                val navController = navController
                navController?.popBackStack()
            }
        }
        // Runs for every menu item, recognised or not, so the next visit starts with no selection;
        // returning true marks every item as handled.
        unitsViewModel.selectedUnitLiveData.value = null
        return true
    }
}
