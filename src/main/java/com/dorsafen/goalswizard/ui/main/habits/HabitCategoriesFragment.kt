/*
 * Shows the list of habit categories and routes the user to the example screen for the chosen
 * category or for a routine. Creation records an onboarding step and analytics events. Once the
 * view exists, the adapter is built after the RecyclerView's first layout. A category tap asks the
 * view model for a task type id, and the routine row uses a fixed id. Both pass that id under the
 * "taskTypeObjectID" key. The view binding lives only between onCreateView and onDestroyView.
 */
package com.dorsafen.goalswizard.ui.main.habits

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.adapters.CategoriesAdapter
import com.dorsafen.goalswizard.databinding.FragmentHabitCategoriesBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HabitCategoriesFragment : BaseFragment(false) {
    private val habitCategoriesViewModel: HabitCategoriesViewModel by viewModels()
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    private var _binding: FragmentHabitCategoriesBinding? = null
    /**
     * Throws if read outside the window from onCreateView to onDestroyView, because _binding is
     * null there.
     */
    private val binding get() = _binding!!

    override val screenEventName: String get() {
        // Names the screen only during onboarding and is empty otherwise.
        return if (onBoardingViewModel.isOnBoardingProcess()) "Select_Habit_Category" else ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Runs on every creation, whether or not onboarding is active.
        onBoardingViewModel.addStep(screenEventName)

        if (onBoardingViewModel.isOnBoardingProcess()) {
            val user = PrefManager.tempUsername
            // The onboarding event fires only when a temporary username is set and is not empty.
            if (!user.isNullOrEmpty()) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingHabitCatView)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitle(R.string.select_category)
        _binding = FragmentHabitCategoriesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SelectHabitCategoryView)

        // Posting waits until the RecyclerView has been laid out, so measuredHeight passed to the
        // adapter is its real height and not 0.
        binding.habitCategoriesRv.post {
            setAdapter()
        }

        binding.habitOtherGoalsTr.setOnClickListener {
            navigateToFragment(
                R.id.habit_categories_fragment, R.id.habit_categories_fragment_to_example_fragment
            )
        }

        binding.seriesRoutineTr.setOnClickListener {
            // Sets the state on the activity-scoped view model before navigating, so a screen
            // sharing that view model sees ADD_ROUTINE.
            activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
            navigateToFragment(
                R.id.habit_categories_fragment,
                R.id.habit_categories_fragment_to_habit_example_fragment,
                bundleOf("taskTypeObjectID" to 101L)
            )
        }

        if (onBoardingViewModel.isOnBoardingProcess()) {
            // The routine shortcut is hidden during onboarding.
            binding.seriesRoutineTr.visibility = View.GONE
        }
    }

    /**
     * Runs on the main thread. Any exception from loading the data or building the adapter pops
     * this screen off the back stack instead of leaving an empty list.
     */
    private fun setAdapter() = GlobalScope.launch(Dispatchers.Main) {
        try {
            val dataSet = habitCategoriesViewModel.getDataSet()
            val habitCategoriesAdapter = CategoriesAdapter(
                dataSet, binding.habitCategoriesRv.measuredHeight, categoriesAdapterCallback
            )
            binding.habitCategoriesRv.adapter = habitCategoriesAdapter
        } catch (ex: Exception) {
            navController?.popBackStack()
        }
    }

    private val categoriesAdapterCallback = object : CategoriesAdapter.Callback {
        override fun onClick(position: Int) {
            // The view model turns the tapped position into a task type id, sent under the same
            // key the routine row uses.
            val taskTypeObjectID = habitCategoriesViewModel.chooseCategoryAt(position)
            navigateToFragment(
                R.id.habit_categories_fragment, R.id.habit_categories_fragment_to_habit_example_fragment, bundleOf("taskTypeObjectID" to taskTypeObjectID)
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        // Returns true for every item, so all menu selections count as handled here.
        return true
    }
}
