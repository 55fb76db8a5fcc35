/*
 * Shows a screen with three choices after the user is asked to set a first goal: a team goal, a
 * recurring goal or habit, and a daily plan or morning routine. The labels and targets depend on
 * the build flavor. Each click navigates onward and may write a state into an activity-scoped view
 * model for later screens to read. During onboarding, creating the fragment records a step and may
 * send an analytics event. The view binding exists only between onCreateView and onDestroyView.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentSetNewGoalBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState

class SetNewGoalFragment : BaseFragment(false) {

    /**
     * Passed to onBoardingViewModel.addStep, so it also serves as this screen's onboarding step
     * key.
     */
    override val screenEventName: String
        get() = "Set_Your_First_Goal"

    private var _binding: FragmentSetNewGoalBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so the state written below is shared with other fragments of the
     * same activity that use activityViewModels.
     */
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Runs on every onCreate, including when the fragment is recreated.
        onBoardingViewModel.addStep(screenEventName)

        // Sent only when onboarding is active and a temporary username is set.
        if (onBoardingViewModel.isOnBoardingProcess() && !PrefManager.tempUsername.isNullOrEmpty())
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingFirstGoalView)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.set_first_goal)
        _binding = FragmentSetNewGoalBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, reading binding throws, so click handlers must not outlive the view.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both branches fill the same four text views, so the layout stays the same and only the
        // wording differs by flavor.
        if (ApplicationUtil.flavor == "SuccessWizard") {
            binding.newRecurringGoalTitleTv.text = getString(R.string.create_new_habit)
            binding.newRecurringGoalDescTv.text = getString(R.string.create_habit_text)
            binding.actionPlanTitleTv.text = getString(R.string.add_morning_routine)
            binding.actionPlanDescTv.text = getString(R.string.structure_your_day_create_daily_routine)
        }else{
            binding.newRecurringGoalTitleTv.text = getString(R.string.set_recurring_goal)
            binding.newRecurringGoalDescTv.text = getString(R.string.set_recurring_goal_desc)
            binding.actionPlanTitleTv.text = getString(R.string.plan_your_day)
            binding.actionPlanDescTv.text = getString(R.string.create_todays_todo_list)
        }

        binding.teamGoalContainer.setOnClickListener {
            // Checks the goals tab in the bottom navigation before forcing tab selection, so the
            // navigation bar matches the goals screens.
            getMainActivity()?.getBottomNav()?.menu?.findItem(R.id.navigation_goals)?.isChecked = true
            getMainActivity()?.forceSelectTab()
            navigateToFragment(R.id.set_new_goal_fragment, R.id.set_new_goal_fragment_to_goal_category_fragment)
        }
        binding.recurringContainer.setOnClickListener {
            if(ApplicationUtil.flavor == "SuccessWizard") {
                navigateToFragment(
                    R.id.set_new_goal_fragment,
                    R.id.set_new_goal_fragment_to_habit_categories_fragment
                )
                // Both flavors mark the next activity flow as FIRST_ACTIVITY, whichever screen
                // they open.
                activityDetailsViewModel.state = ActivityDetailState.FIRST_ACTIVITY
            }else{
                navigateToFragment(R.id.set_new_goal_fragment, R.id.set_new_goal_fragment_to_examplesFragment)
                activityDetailsViewModel.state = ActivityDetailState.FIRST_ACTIVITY
            }
        }
        binding.actionsPlanContainer.setOnClickListener {
            if(ApplicationUtil.flavor == "SuccessWizard") {
                activityDetailsViewModel.state = ActivityDetailState.FIRST_MORNING_ROUTINE
                // The examples screen receives these arguments together with the
                // FIRST_MORNING_ROUTINE state.
                navigateToFragment(R.id.set_new_goal_fragment, R.id.set_new_goal_fragment_to_examplesFragment, bundleOf("type" to 0, "goalTypeId" to 0L, "dayPartType" to 1))
            }else {
                // During onboarding with a temporary username, Today is stored as the final
                // destination before the sign-up screen. Otherwise the Today tab is selected
                // directly.
                if (onBoardingViewModel.isOnBoardingProcess() && !PrefManager.tempUsername.isNullOrEmpty()) {
                    onBoardingViewModel.setFinalDestinationId(R.id.navigation_today)
                    navigateToFragment(
                        R.id.set_new_goal_fragment,
                        R.id.set_new_goal_fragment_to_signUpFragment
                    )
                } else
                    getMainActivity()?.getBottomNav()?.selectedItemId = R.id.navigation_today
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // ProductivityWizard inflates the nun menu; every other flavor gets the back menu handled
        // below.
        if (ApplicationUtil.flavor == "ProductivityWizard") inflater.inflate(R.menu.nun, menu)
        else inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
            }
        }
        // Returns true for every item, so this fragment reports every menu click as handled,
        // including ids it does not match.
        return true
    }
}
