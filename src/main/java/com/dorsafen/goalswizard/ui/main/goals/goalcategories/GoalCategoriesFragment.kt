/*
 * Shows the goal-category picker and routes each tap. A regular category row opens the examples
 * screen with that category's goal type in a bundle. Either "other" row builds an empty goal
 * through ExamplesViewModel and goes straight to goal details. The projects row opens projects, or
 * shows an upgrade dialog on a Free plan. The build flavor decides which of the "other" and
 * projects rows are visible, and the view binding exists only between onCreateView and
 * onDestroyView.
 */
package com.dorsafen.goalswizard.ui.main.goals.goalcategories

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentGoalCategoriesBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.goals.goaldetails.GoalDetailsViewModel
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.ExamplesViewModel
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizardenums.GoalDetailState
import org.json.JSONObject

class GoalCategoriesFragment : BaseFragment(false) {
    /**
     * Each category row's tag holds the string id that GoalCategoriesViewModel resolves to a goal
     * type. If no goal type matches, the tap does nothing. Eight rows share this listener.
     */
    private val onCategoryClickListener = View.OnClickListener { view: View ->
        val goalTypeStrID = view.tag.toString()
        val goalType = goalCategoriesViewModel.getGoalType(goalTypeStrID)
        if (goalType != null) {
            val bundle = bundleOf(
                "type" to 1,
                "goalTypeId" to goalType.objectId,
                "goalTypeStrID" to goalTypeStrID,
                "goalTypeDisplayName" to goalType.name
            )
            navigateToFragment(
                R.id.goalCategoriesFragment,
                R.id.action_goalCategoriesFragment_to_examplesFragment,
                bundle
            )
        }
    }

    /**
     * Shared by both "other" rows. The type and goal type id are set on ExamplesViewModel before
     * getGoal runs, so they are in place when the goal is built.
     */
    private val onOtherCategoryClickListener = View.OnClickListener {
        val goalType = goalCategoriesViewModel.otherGoalType
        if (goalType != null) {
            examplesViewModel.type = 1
            examplesViewModel.goalTypeId = goalType.objectId
            val goal = examplesViewModel.getGoal("")
            // The state is stored on the activity-scoped view model so the goal detail screen can
            // read it after navigation.
            goalDetailsViewModel.state = GoalDetailState.SET_GOAL
            navigate(goal)
        }
    }

    private val goalCategoriesViewModel: GoalCategoriesViewModel by viewModels()
    /**
     * Activity-scoped, so the goal and state set here outlive this fragment and are shared with
     * other fragments of the same activity.
     */
    private val goalDetailsViewModel: GoalDetailsViewModel by activityViewModels()
    private var _binding: FragmentGoalCategoriesBinding? = null
    private val examplesViewModel: ExamplesViewModel by viewModels()


    /**
     * Only valid between onCreateView and onDestroyView. Reading it outside that window throws
     * because the backing field is null.
     */
    private val binding
        get() = _binding!!

    /**
     * Returns an empty name outside onboarding, and that value is also what openDialog reports as
     * the previous screen.
     */
    override val screenEventName: String
        get() = if (onBoardingViewModel.isOnBoardingProcess()) {
          "Select_Goal_Category"
        } else ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Records this screen as an onboarding step on every creation, whatever the onboarding
        // state.
        onBoardingViewModel.addStep(screenEventName)

        // The onboarding view event fires only during onboarding and only once a temporary
        // username has been stored.
        if (onBoardingViewModel.isOnBoardingProcess() &&
                 !PrefManager.tempUsername.isNullOrEmpty()) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingGoalCatView)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.select_goal_category)

        _binding = FragmentGoalCategoriesBinding.inflate(inflater, container, false)

        return binding.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not retained while the fragment
        // itself lives on.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SelectGoalCategoryView)

        binding.workAndCareerTr.setOnClickListener(onCategoryClickListener)
        binding.healthWellnessTr.setOnClickListener(onCategoryClickListener)
        binding.loveAndRelationshipsTr.setOnClickListener(onCategoryClickListener)
        binding.moneyAndFinancesTr.setOnClickListener(onCategoryClickListener)
        binding.familyAndFriendsTr.setOnClickListener(onCategoryClickListener)
        binding.spiritualityAndFaithTr.setOnClickListener(onCategoryClickListener)
        binding.recreationAndLifestyleTr.setOnClickListener(onCategoryClickListener)
        binding.personalAndGrowthTr.setOnClickListener(onCategoryClickListener)
        binding.otherGoalsTr.setOnClickListener(onOtherCategoryClickListener)
        binding.otherGoalsTrSw.setOnClickListener(onOtherCategoryClickListener)
        binding.projectsTrSw.setOnClickListener {
            // The current account's plan is used first. If there is no account or no plan, the
            // account manager's authorized plan is used instead.
            var plan = Account.currentAccount()?.plan
            if (plan == null) {
                  plan = DAL.instance.accountManager.authorizedPlan
            }
            // Only a Free plan blocks. Any other plan, or a plan that is still null, goes on to
            // the projects screen.
            if (plan == Account.Plan.Free) {
                  val appName = ApplicationUtil.string.appNamePremium
                  openDialog(getString(R.string.to_add_custom_categories_and_projects_please_upgrade_to_app,
                        appName))
                  return@setOnClickListener
            }
            navigateToFragment(
                  R.id.goalCategoriesFragment,
                  R.id.action_goalCategoriesFragment_to_projectFragment
            )
        }

        // With the flavor exactly "GoalsWizard", otherGoalsTr is shown and otherGoalsTrSw and
        // projectsTrSw are hidden. Any other flavor reverses all three, so only one "other" row is
        // ever visible.
        val isSwMode = ApplicationUtil.flavor == "GoalsWizard"

        binding.otherGoalsTr.visibility = if (isSwMode) View.VISIBLE else View.GONE
        binding.otherGoalsTrSw.visibility = if (!isSwMode) View.VISIBLE else View.GONE
        binding.projectsTrSw.visibility = if (isSwMode) View.GONE else View.VISIBLE
    }

    /**
     * Logs a subscription_impression event to Singular before the dialog appears. The event
     * carries the layout name, the message and the previous screen. The same bundle is later
     * handed to openUpgradeAccountPage when OK is pressed.
     */
    private fun openDialog(message: String) {
        val bundle = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName
        )
        val param = JSONObject().apply {
            put("layout", "Upgrade Account Popup")
            bundle.getString("triggered_by")?.let { put("triggered_by", it) }
            bundle.getString("previous_screen")?.let { put("previous_screen", it) }
        }
        Singular.eventJSON("subscription_impression", param)
        val alertDialog = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                openUpgradeAccountPage(
                    R.id.goalCategoriesFragment,
                    R.id.action_goalCategoriesFragment_to_accountStatusFragment,
                    R.id.action_goalCategoriesFragment_to_accountStatusNewFragment,
                    bundle
                )
            }
            .create()
        alertDialog.show()
    }

    private fun navigate(goal: Goal?) {
        // A null goal skips setGoal, but navigation to goal details still happens.
        goal?.let { goalDetailsViewModel.setGoal(it) }
        navController?.navigate(R.id.action_goalCategoriesFragment_to_goalDetailFragment)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    /**
     * Returns true for every item, so all selections are treated as handled, but only the back
     * item pops the stack.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back)
            navController?.popBackStack()
        return true
    }
}
