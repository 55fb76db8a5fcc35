/*
 * Lists example goals or routine tasks in two lists, regular and template, and lets the user pick
 * one or type their own, then hands the result to the task details screen, the goal details screen
 * or the goals list. The arguments set the examples view model's type, goal type and day part
 * before it is initialized. For goals, the typed title or a regular pick may first offer GPT-built
 * SMART goals, depending on flavor, account plan and remaining plans. GPT results come back
 * through GPTViewModel callbacks, which dismiss the loading dialog and show an options dialog.
 * Analytics events are sent when the screen is created, when the view is created and at each
 * choice.
 */
package com.dorsafen.goalswizard

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.GPT.GPTResponse
import com.dorsafen.goalswizard.GPT.GPTViewModel
import com.dorsafen.goalswizard.adapters.ExamplesAdapter
import com.dorsafen.goalswizard.databinding.FragmentExamplesBinding
import com.dorsafen.goalswizard.dialogs.LoadingDialogFragment
import com.dorsafen.goalswizard.dialogs.SmartGoalOptionsDialogFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.goals.goaldetails.GoalDetailsViewModel
import com.dorsafen.goalswizard.ui.main.utils.duplicateGoal
import com.dorsafen.goalswizard.utils.AnalyticsUtils.AnalyticsEvents
import com.dorsafen.goalswizard.utils.AnalyticsUtils.Companion.sendEvent
import com.dorsafen.goalswizard.utils.AnalyticsUtils.Companion.sendEventWithProps
import com.dorsafen.goalswizard.viewmodels.ExamplesViewModel
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizardenums.GoalDetailState
import org.json.JSONObject

class ExamplesFragment : BaseFragment(true) {
    /**
     * The binding exists only between onCreateView and onDestroyView; reading binding outside that
     * window throws on the !! in the getter.
     */
    private var _binding: FragmentExamplesBinding? = null
    private val binding get() = _binding!!
    /**
     * Activity-scoped so the details screens reached by navigation read the same task or goal that
     * navigate() stores here.
     */
    private val activityDetailsViewModel by activityViewModels<ActivityDetailsViewModel>()
    private val goalDetailsViewModel by activityViewModels<GoalDetailsViewModel>()
    private val examplesViewModel by viewModels<ExamplesViewModel>()
    private val gptViewModel by viewModels<GPTViewModel>()
    /**
     * Created once with the fragment and reused on every show; the loading dialog is later found
     * again by its tag so it can be dismissed.
     */
    private val loadingDialogFragment: LoadingDialogFragment = LoadingDialogFragment.newInstance()
    private val smartGoalOptionsDialogFragment: SmartGoalOptionsDialogFragment = SmartGoalOptionsDialogFragment.newInstance()

    /**
     * Holds the view model title only during onboarding and an empty string otherwise; it is also
     * sent as "previous_screen" by both upgrade dialogs.
     */
    override val screenEventName: String get() {
        return if (onBoardingViewModel.isOnBoardingProcess())
            examplesViewModel.title
        else
            ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Bundle.getInt and getLong return 0 for a missing key, so the -1 and 0L fallbacks apply
        // only when the fragment has no arguments at all; all three fields are assigned before
        // initialize() is called.
        examplesViewModel.type = arguments?.getInt(ARG_TYPE) ?: -1
        examplesViewModel.goalTypeId = arguments?.getLong(ARG_GOAL_TYPE_ID) ?: 0L
        examplesViewModel.dayPartType = arguments?.getInt(ARG_DAY_PART_TYPE) ?: 0
        examplesViewModel.initialize()
        onBoardingViewModel.addStep(screenEventName)
        // Onboarding view events are sent only when a temporary username exists; a task screen
        // with a positive day part counts as the morning routine, otherwise the routine event
        // depends on the app flavor.
        if (onBoardingViewModel.isOnBoardingProcess() && !PrefManager.tempUsername.isNullOrEmpty()) {
            if (examplesViewModel.type == examplesViewModel.typeTask) {
                if (examplesViewModel.dayPartType > 0)
                    sendEvent(AnalyticsEvents.OnboardingMorningRoutineView)
                else {
                    if (ApplicationUtil.isGoalsWizard())
                        sendEvent(AnalyticsEvents.OnboardingRoutineGWView)
                    else
                        sendEvent(AnalyticsEvents.OnboardingRoutineSWView)
                }
            } else {
                sendEvent(AnalyticsEvents.OnboardingAddGoalView)
            }
        }
    }

    /**
     * Called from onViewCreated, so these events repeat each time the view is recreated; routine
     * views are logged only when dayPartType is 0, and goal views carry goalTypeId as "category".
     */
    private fun startAnalytics() {
        if (examplesViewModel.type == examplesViewModel.typeTask) {
            if(examplesViewModel.dayPartType == 0) sendEvent(AnalyticsEvents.AddRoutineView)
        }else {
            val jsonObject = JSONObject()
            jsonObject.put("category", examplesViewModel.goalTypeId)
            sendEventWithProps(AnalyticsEvents.AddGoalView, jsonObject)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitle(examplesViewModel.title)
        // Inflates without attaching to the container and keeps the binding for later use.
        return FragmentExamplesBinding.inflate(inflater, container, false).also {
            _binding = it
        }.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startAnalytics()
        // GPT callbacks are registered before any click listener can start a GPT request.
        setupGPTHandlers()
        // Goal screens show a category label and icon built from the "goalTypeStrID" and
        // "goalTypeDisplayName" arguments, with empty strings when these are missing; all other
        // types hide both views.
        if (examplesViewModel.type == examplesViewModel.typeGoal) {
            val goalTypeStrID = arguments?.getString("goalTypeStrID") ?: ""
            val goalTypeDisplayName = arguments?.getString("goalTypeDisplayName") ?: ""
            GoalType(goalTypeStrID, goalTypeDisplayName).run {
                binding.tvLabelCategory.text = name
                binding.imvCategory.setImageResource(categorySmallCircleResID())
            }
        } else {
            binding.imvCategory.visibility = View.GONE
            binding.tvLabelCategory.visibility = View.GONE
        }
        binding.etTitle.hint = examplesViewModel.hint
        // Works like the Next menu item: the typed title becomes a task or a goal, and any other
        // type does nothing.
        binding.addGoalPlusIv.setOnClickListener {
            if (examplesViewModel.type == examplesViewModel.typeTask)
                navigate(examplesViewModel.getTask(binding.etTitle.text.toString()))
            else if (examplesViewModel.type == examplesViewModel.typeGoal) {
                goalSetupProcessing(examplesViewModel.getGoal(binding.etTitle.text.toString()))
            }
        }
        // The horizontal divider is added only to the regular examples list.
        DividerItemDecoration(requireContext(),
            DividerItemDecoration.VERTICAL).let {
            ContextCompat.getDrawable(requireContext(),
                R.drawable.divider_horizontal)?.run {
                it.setDrawable(this)
            } ?: return@onViewCreated
            binding.rvExamplesRegular.addItemDecoration(it)
        }
        // Two separate adapters: clicks in the regular list reach adapterClickListener with 1 and
        // clicks in the template list with 2; both LiveData streams are observed with the view
        // lifecycle, so updates stop at onDestroyView.
        ExamplesAdapter().also {
            binding.rvExamplesRegular.adapter = it
        }.also { adapter ->
            ExamplesAdapter().also {
                binding.rvExamplesTemplate.adapter = it
            }.also { adapterTemplate ->
                examplesViewModel.dataSetLiveData.observe(viewLifecycleOwner) { adapter.setDataSet(it) }
                examplesViewModel.dataSetTemplateLiveData.observe(viewLifecycleOwner) { adapterTemplate.setDataSet(it) }
                adapter.setOnClickListener { adapterClickListener(it, 1) }
                adapterTemplate.setOnClickListener { adapterClickListener(it, 2) }
            }
        }
    }

    private fun setupGPTHandlers() {
        // No handlers are registered for the ProductivityWizard flavor; goalSetupProcessing never
        // starts a GPT request for that flavor either.
        if (ApplicationUtil.flavor == "ProductivityWizard") return

        // Every state first dismisses the loading dialog shown by generateSmartGoalProcessing,
        // found by the same tag; Empty, Error and Failure each show a long toast, and any other
        // state shows nothing.
        gptViewModel.setOnGPTState {
            (requireActivity().supportFragmentManager
                .findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)?.dismiss()
            when (it) {
                GPTResponse.Empty -> Toast.makeText(
                    requireContext(),
                    getString(R.string.your_goal_is_not_descriptive_enough),
                    Toast.LENGTH_LONG
                ).show()
                GPTResponse.Error -> Toast.makeText(
                    requireContext(),
                    getString(R.string.something_went_wrong),
                    Toast.LENGTH_LONG
                ).show()
                GPTResponse.Failure -> Toast.makeText(
                    requireContext(),
                    getString(R.string.error_message_network_unavailable),
                    Toast.LENGTH_LONG
                ).show()
                else -> {}
            }
        }

        // A null or empty list is ignored; otherwise the shared options dialog gets the list, and
        // a chosen option is turned into a Goal by getSmartGoal, logged by name and sent to goal
        // details without setting the goal detail state.
        gptViewModel.setOnGPTDataSmartGoalGPTResponse {
            if (!it.isNullOrEmpty()) {
                sendEvent(AnalyticsEvents.GPTSmartGoalsView)
                smartGoalOptionsDialogFragment.apply {
                    setDataSet(it)
                    setOnClickListener {
                        examplesViewModel.getSmartGoal(it).let { goal ->
                            sendEventWithProps(AnalyticsEvents.GPTSmartGoalsSelectGoal, JSONObject().apply {
                                put("goal_name", goal.name)
                            })
                            navigate(goal)
                        }
                    }
                }.show(requireActivity().supportFragmentManager, "SmartGoalOptionsDialogFragment")
            }
        }
    }

    /**
     * The loading dialog is shown under the tag the state callback uses to dismiss it, then the
     * request is started.
     */
    private fun generateSmartGoalProcessing(goalName: String) {
        sendEventWithProps(AnalyticsEvents.GPTSmartGoal, JSONObject().apply {
            put("name", goalName)
        })
        loadingDialogFragment.apply {
            setTitle(this@ExamplesFragment.getString(R.string.please_wait))
        }.show(requireActivity().supportFragmentManager, "LoadingDialogFragment")
        gptViewModel.generateSMARTGoalsUsing(goalName)
    }

    /**
     * Chooses between going straight to goal details and offering GPT. ProductivityWizard or an
     * empty name goes straight to details in SET_GOAL state. On a Free plan, a used trial opens
     * the upgrade dialog without navigating; otherwise GPT is offered once. Any other plan, or no
     * account, is offered GPT only while goal plans remain. For example, a Premium account with
     * numberOfRemainingGoalPlans() at 0 navigates to details with no dialog.
     */
    private fun goalSetupProcessing(goal: Goal) {
        if (ApplicationUtil.flavor == "ProductivityWizard"
            || goal.name.isEmpty()) {
            goalDetailsViewModel.state = GoalDetailState.SET_GOAL
            navigate(goal)
            return
        }

        val currentAccount = Account.currentAccount()
        // A null account is not Free, so it follows the paid-plan branch.
        if (currentAccount?.plan == Account.Plan.Free) {
            if (gptViewModel.isFreeTrialUsed) {
                openGPTUpgradeDialog(getString(R.string.ask_chatgpt_title),
                    getString(R.string.ask_gpt_upgrade_message))
            } else {
                openGPTDialog(
                    getString(R.string.goal_setup),
                    getString(R.string.goal_setup_by_gpt_message),
                    {
                        // The trial is marked used before the request starts, so a request that
                        // later fails still counts as the trial.
                        gptViewModel.isFreeTrialUsed = true
                        generateSmartGoalProcessing(goal.name)
                    }
                ) {
                    goalDetailsViewModel.state = GoalDetailState.SET_GOAL
                    navigate(goal)
                }
            }
        } else {
            if (gptViewModel.numberOfRemainingGoalPlans() <= 0) {
                goalDetailsViewModel.state = GoalDetailState.SET_GOAL
                navigate(goal)
            } else {
                openGPTDialog(
                    getString(R.string.goal_setup),
                    getString(R.string.goal_setup_by_gpt_message),
                    {
                        sendEvent(AnalyticsEvents.GPTGoalSetupYes)
                        generateSmartGoalProcessing(goal.name)
                    }
                ) {
                    sendEvent(AnalyticsEvents.GPTGoalSetupNo)
                    goalDetailsViewModel.state = GoalDetailState.SET_GOAL
                    navigate(goal)
                }
            }
        }
    }

    /**
     * Clicks are ignored while the progress bar shows a template expansion; typeClick is 1 for the
     * regular list and 2 for the template list.
     */
    private fun adapterClickListener(position: Int, typeClick: Int) {
        if (binding.progressBarExampleFragment.visibility == View.VISIBLE) return
        if (examplesViewModel.type == examplesViewModel.typeTask) {
            navigate(examplesViewModel.getTask(position, typeClick))
        }
        else if (examplesViewModel.type == examplesViewModel.typeGoal) {
            // A null goal for that position makes the click do nothing.
            examplesViewModel.getGoal(position, typeClick)?.run {
                // The goal passed on is marked non-default (not an example or template) and major. The goal returned by
                // getGoal is kept as the source for template expansion.
                val newGoal = duplicateGoal(this).apply {
                    isDefault = false
                    isMajor = true
                }
                if (typeClick == 1) {
                    goalSetupProcessing(newGoal)
                    sendEventWithProps(AnalyticsEvents.AddGoalSelectGoal, JSONObject().apply {
                        put("name", newGoal.name)
                        put("category", newGoal.goalType?.name)
                    })
                }
                else if(typeClick == 2){
                    // The plan comes from the current account or, when there is none, from the
                    // account manager's authorized plan; anything but Premium gets the upgrade
                    // dialog instead of the template.
                    val plan = Account.currentAccount()?.plan ?: DAL.getInstance().accountManager.authorizedPlan
                    if (plan != Account.Plan.Premium) {
                        ApplicationUtil.string.appNamePremium().let {
                            openDialog(
                                it,
                                getString(R.string.to_add_a_goal_template_please_upgrade_to_appName, it)
                            )
                        }
                    } else {
                        // The visible progress bar blocks further clicks until navigateMyPlan
                        // hides it again.
                        binding.progressBarExampleFragment.visibility = View.VISIBLE
                        // The original goal is passed as the template source next to the
                        // duplicate, and the returned goal is what gets logged and opened in the
                        // goals list.
                        examplesViewModel.setGoalRelatedTasksAndMilestones(this, newGoal).also {
                            sendEventWithProps(AnalyticsEvents.AddGoalSelectTemplate, JSONObject().apply {
                                put("name", it.name)
                                put("category", it.goalType?.name)
                            })
                            navigateMyPlan(it)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_next, menu)
    }

    /**
     * Returns true for every item, including unknown ids, so no selection is passed on to other
     * handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> navController?.popBackStack()
            R.id.next -> {
                if (examplesViewModel.type == examplesViewModel.typeTask)
                    navigate(examplesViewModel.getTask(binding.etTitle.text.toString()))
                else if (examplesViewModel.type == examplesViewModel.typeGoal) {
                    goalSetupProcessing(examplesViewModel.getGoal(binding.etTitle.text.toString()))
                }
            }
        }
        return true
    }

    /**
     * The task is stored in the activity-scoped view model before navigating, so the details
     * screen can read it.
     */
    private fun navigate(task: Task) {
        activityDetailsViewModel.setTask(task)
        navigateToFragment(
            R.id.examplesFragment,
            R.id.action_examplesFragment_to_activityDetailsFragment
        )
    }

    /**
     * Only stores the goal and navigates; callers that need SET_GOAL set the goal detail state
     * themselves first.
     */
    private fun navigate(goal: Goal) {
        goalDetailsViewModel.setGoal(goal)
        navigateToFragment(
            R.id.examplesFragment,
            R.id.action_examplesFragment_to_goalDetailsFragment
        )
    }

    /**
     * The goal's objectId is passed as "goalObjectID", and the progress bar shown during template
     * expansion is hidden after the navigation request.
     */
    private fun navigateMyPlan(goal: Goal) {
        navigateToFragment(R.id.examplesFragment,
            R.id.action_examplesFragment_to_goalsFragment,
            Bundle().apply {
                putLong("goalObjectID", goal.objectId)
            })
        binding.progressBarExampleFragment.visibility = View.GONE
    }

    /**
     * Logs a Singular "subscription_impression" event with the message as "triggered_by" and
     * screenEventName as "previous_screen", then passes the same bundle to the upgrade page when
     * OK is pressed; the dialog has no negative button.
     */
    private fun openDialog(title: String, message: String) {
        bundleOf("triggered_by" to message, "previous_screen" to screenEventName).also { bundle ->
            Singular.eventJSON(
                "subscription_impression",
                JSONObject().apply {
                    put("layout", "Upgrade Account Popup")
                    put("triggered_by", bundle.getString("triggered_by"))
                    put("previous_screen", bundle.getString("previous_screen"))
                })
        }.let { argument ->
            AlertDialog.Builder(
                ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom)
            ).setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    openUpgradeAccountPage(
                        R.id.examplesFragment,
                        R.id.action_examplesFragment_to_accountStatusFragment,
                        R.id.action_examplesFragment_to_accountStatusNewFragment,
                        argument)
                }.create()
        }.run { show() }
    }

    /**
     * Same impression logging and upgrade navigation as openDialog, but with Upgrade and Cancel
     * buttons; Cancel only closes the dialog.
     */
    private fun openGPTUpgradeDialog(title: String, message: String) {
        bundleOf("triggered_by" to message, "previous_screen" to screenEventName).also { bundle ->
            Singular.eventJSON(
                "subscription_impression",
                JSONObject().apply {
                    put("layout", "Upgrade Account Popup")
                    put("triggered_by", bundle.getString("triggered_by"))
                    put("previous_screen", bundle.getString("previous_screen"))
                })
        }.let { argument ->
            AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.upgrade)) { _, _ ->
                    openUpgradeAccountPage(
                        R.id.examplesFragment,
                        R.id.action_examplesFragment_to_accountStatusFragment,
                        R.id.action_examplesFragment_to_accountStatusNewFragment,
                        argument)
                }.setNegativeButton(getString(R.string.cancel)) { _, _ ->

                }.create()
        }.run { show() }
    }

    /**
     * A yes/no dialog where "yes" asks ChatGPT and "no" means the user builds the goal; each
     * button runs only its own callback.
     */
    private fun openGPTDialog(
        title: String,
        message: String,
        callbackPositive: () -> Unit,
        callbackNegative: () -> Unit
    ) {
        AlertDialog.Builder(
            ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom)
        ).setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.yes_ask_chatgpt)) { _, _ ->
                callbackPositive()
            }
            .setNegativeButton(getString(R.string.no_i_ll_create_it_myself)) { _, _ ->
                callbackNegative()
            }
            .create().run { show() }
    }

    /**
     * Argument keys read in onCreate; the category arguments read in onViewCreated use literal
     * keys instead.
     */
    companion object {
        const val ARG_TYPE = "type"
        const val ARG_GOAL_TYPE_ID = "goalTypeId"
        const val ARG_DAY_PART_TYPE = "dayPartType"
    }
}
