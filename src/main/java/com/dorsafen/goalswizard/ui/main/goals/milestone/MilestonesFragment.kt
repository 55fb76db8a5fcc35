/*
 * Shows the milestones of one parent goal in a list and lets the user add, edit or delete them,
 * then save and leave. The parent goal id is read from the "parentGoalId" argument in onCreate and
 * handed to the activity-scoped milestones view model in onViewCreated, whose dataSource feeds the
 * adapter. Both add and edit fill the shared milestone details view model before navigating, so
 * the details screen reads what was set here. Done picks a destination by onboarding state, then
 * saves on the main thread and shows any WizardException message in a dialog.
 */
package com.dorsafen.goalswizard.ui.main.goals.milestone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentMilestonesBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Goal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MilestonesFragment : BaseFragment(true) {
    private var _binding: FragmentMilestonesBinding? = null
    /**
     * Only usable between onCreateView and onDestroyView, because _binding is null outside that
     * span and the !! then throws.
     */
    private val binding get() = _binding!!
    /**
     * Activity-scoped, so the same instance survives the trip to the details screen and back.
     */
    private val milestonesViewModel: MilestonesViewModel by activityViewModels()
    /**
     * Shared with the details screen, which reads the milestone and isEdit flag set here before
     * navigating.
     */
    private val milestoneDetailsViewModel: MilestoneDetailsViewModel by activityViewModels()
    /**
     * Empty outside onboarding, and this same value is passed to addStep in onCreate.
     */
    override val screenEventName: String
        get() = if (onBoardingViewModel.isOnBoardingProcess()) {
            "Milestones"
        } else {
            ""
        }
    /**
     * Stays 0 until onCreate reads the argument.
     */
    private var goalID: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        onBoardingViewModel.addStep(screenEventName)
        if (onBoardingViewModel.isOnBoardingProcess()) {
            // The event is sent only when a non-empty temporary username is stored.
            if (PrefManager.getTempUsername().isNullOrEmpty().not()) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingMilestonesView)
            }
        }
        // requireArguments throws if the fragment has no arguments, and getLong gives 0 when the
        // key is absent.
        goalID = this.requireArguments().getLong("parentGoalId")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.milestones)
        _binding = FragmentMilestonesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive by this fragment.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on each view creation, including when returning from the details screen.
        milestonesViewModel.initialize(goalID)

        binding.root.isNestedScrollingEnabled = true
        val milestonesAdapter = MilestonesAdapter()
        binding.rvMilestones.adapter = milestonesAdapter
        milestonesAdapter.setOnOptionEditClickListener { goal ->
            milestoneDetailsViewModel.isEdit = true
            milestoneDetailsViewModel.setMilestone(goal)
            navigateToFragment(
                R.id.milestonesFragment,
                R.id.action_milestonesFragment_to_milestoneDetailsFragment
            )
        }
        // The list is not changed here; it refreshes through the dataSource observer below.
        milestonesAdapter.setOnOptionDeleteClickListener { viewId ->
            milestonesViewModel.removeMilestone(viewId)
        }
        // Bound to the view lifecycle, so updates stop at onDestroyView and resume with the next
        // view.
        milestonesViewModel.dataSource.observe(viewLifecycleOwner) { milestonesList ->
            milestonesAdapter.setDataSet(milestonesList)
        }
        binding.btnAddMilestone.setOnClickListener {
            // New milestone belongs to the current parent goal and starts with an empty name
            milestoneDetailsViewModel.setMilestone(Goal(goalID, name = ""))
            milestoneDetailsViewModel.isEdit = false
            navigateToFragment(R.id.milestonesFragment, R.id.action_milestonesFragment_to_milestoneDetailsFragment)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                val navController = navController
                // If navController is null, nothing happens.
                navController?.popBackStack()
            }
            R.id.done -> {
                // During onboarding with a temporary username, the user goes to sign-up, and the
                // goals screen is recorded as the place to land afterwards.
                if (onBoardingViewModel.isOnBoardingProcess() && PrefManager.getTempUsername().isNullOrEmpty().not())  {
                    onBoardingViewModel.setFinalDestinationId(R.id.navigation_goals)
                    navigateToFragment(
                        R.id.milestonesFragment,
                        R.id.milestonesFragment_to_signUpFragment
                    )
                } else {
                    navigateToFragment(
                        R.id.milestonesFragment,
                        R.id.milestonesFragment_to_goalsFragment,
                        bundleOf("goalObjectID" to milestonesViewModel.parentGoalId)
                    )

                }

                // Navigation is requested first, and the save then runs in a GlobalScope coroutine
                // that is not tied to this fragment's lifecycle.
                onDoneClick()
            }
        }
        // Returns true for every item id, including ids not handled above.
        return true
    }

    private fun onDoneClick() = GlobalScope.launch(Dispatchers.Main) {
        try {
            milestonesViewModel.save()
        } catch (e: WizardException) {
            // A WizardException with a null message shows no dialog.
            e.message?.let {
                showDialog(requireContext(), it)
            }
        }
    }
}
