/*
 * Shows the goal categories as a selectable list, backed by a view model shared across the
 * activity. The view model's grouped data set fills the adapter. A tap sends the item's id back to
 * the view model, and the view model's selected goal type comes back to the adapter as the
 * highlighted id. The binding exists only between onCreateView and onDestroyView.
 */
package com.dorsafen.goalswizard.ui.main.goals.goalcategory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.adapters.SelectCategoryAdapter
import com.dorsafen.goalswizard.databinding.EditGoalCategoryFragmentBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.utils.AnalyticsUtils

class EditGoalCategoryFragment : BaseFragment(false) {

    /**
     * Scoped to the activity, so the selected id outlives this fragment and is shared with other
     * fragments of that activity.
     */
    private val viewModel by activityViewModels<EditGoalCategoryViewModel>()

    private var _binding: EditGoalCategoryFragmentBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null then.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The analytics event fires only during onboarding and only when a temporary username is
        // stored, meaning non-null and non-empty.
        if (onBoardingViewModel.isOnBoardingProcess()) {
            if (!PrefManager.getTempUsername().isNullOrEmpty()) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingAddGoalCategoryView)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.select_category)
        _binding = EditGoalCategoryFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding stops the fragment from holding on to the destroyed view hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = SelectCategoryAdapter(requireContext()).apply {
            setHasStableIds(true)
        }
        binding.rvCategories.adapter = adapter

        // The adapter is not highlighted directly here; the highlight updates through the
        // selectedGoalTypeLiveData observer below.
        adapter.setOnClickListener {
            viewModel.setSelectedGoalTypeId(it)
        }

        viewModel.dataSetLiveData
            .observe(viewLifecycleOwner) {
                adapter.setDataSet(it)
            }

        viewModel.selectedGoalTypeLiveData
            .observe(viewLifecycleOwner) {
                // A null selection maps to id 0L.
                adapter.setSelectedId(it?.objectId ?: 0L)
            }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any options item, not only the back item, pops the back stack, and returning true marks
        // the event as handled.
        navController?.popBackStack()

        return true
    }
}
