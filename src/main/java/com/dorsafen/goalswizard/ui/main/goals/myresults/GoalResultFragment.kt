/*
 * Shows the results screen for one goal, with its title, note, date, progress and result list,
 * drawn from a GoalProgressViewModel that is shared across the hosting activity. onCreate reads
 * the goal id and the isFull flag from the arguments, and it initializes the view model only when
 * isFull is false. onViewCreated then styles the info text and hooks up the Total/Differential
 * toggles, the timeline listener, the list adapter and the LiveData observers. Each goal update
 * redraws the label, icon, progress bar and completion styling. When the day changes, the timeline
 * listener replaces this screen with a fresh copy, and onDestroyView unregisters that listener and
 * drops the binding.
 */
package com.dorsafen.goalswizard.ui.main.goals.myresults

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavOptions
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentGoalResultBinding
import com.dorsafen.goalswizard.extensions.getDayOfYear
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.setTextFont
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.decimal
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.Goal
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class GoalResultFragment : BaseFragment(false) {
    /**
     * Captured once when the fragment is built, so calendar.time in the goal observer is the
     * construction instant, not the moment the observer runs.
     */
    private val calendar = Calendar.getInstance()
    private val goalProgressViewModel: GoalProgressViewModel by activityViewModels()

    private var goalObjectId: Long = 0
    private var isFull = false
    /**
     * Day of year at construction, with the time removed. The timeline listener compares against
     * it to detect a day change.
     */
    private var selectedDay: Int? = removeTime(Date())?.getDayOfYear()

    private var _binding: FragmentGoalResultBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    override val screenEventName: String
        get() = "My_Results"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called and the back/done menu appears.
        setHasOptionsMenu(true)

        // Missing arguments fall back to id 0 and isFull false. The key string matches
        // ARG_GOAL_OBJECT_ID used by newInstance.
        goalObjectId = arguments?.getLong("goalObjectID") ?: 0
        isFull = arguments?.getBoolean(ARG_IS_FULL) ?: false
        // With isFull true, the view model is not re-initialized here and keeps the state the
        // activity-scoped instance already holds.
        if (!isFull)
            goalProgressViewModel.initialize(goalObjectId, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.goal_result)

        _binding = FragmentGoalResultBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.TrackProgressView)

        setInfoText()
        setListeners()
        TimeLineController.addTimeLineListener(timeLineUpdateListener)

        // Clicking the adapter's action switches the shared view model to full mode.
        val adapter = GoalResultsAdapter(isFull, View.OnClickListener { goalProgressViewModel.setIsFull(true) })
        binding.goalResultRv.layoutManager = LinearLayoutManager(requireContext())
        binding.goalResultRv.adapter = adapter


        goalProgressViewModel.goalName.observe(viewLifecycleOwner) {
            it?.let {
                binding.goalResultTitleTv.text = it
            }
        }

        goalProgressViewModel.goalNote.observe(viewLifecycleOwner) {
            it?.let {
                binding.goalResultNoteTv.text = it
            }
        }

        goalProgressViewModel.goalDate.observe(viewLifecycleOwner) {
            it?.let { binding.goalResultDateTv.text = it }
        }

        // Order matters here. setLabel1 sets the label colour first, then
        // completed()/unCompleted() overwrite the text colours, and for goals that are not
        // completed the date colour below overwrites the date colour again.
        goalProgressViewModel.goalLiveData.observe(viewLifecycleOwner) { goal ->
            goal?.let {
                setLabel1(it)
                showIcon(it)
                setProgressBar(it)

                if (goal.status == "Completed")
                    completed()
                else
                    unCompleted()

                if (goal.status != "Completed") goal.achieveDate?.let { achieveDate ->
                    val cDate = calendar.time
                    // Formatting to MM/dd/yyyy and parsing back strips the time of day; if parsing
                    // yields null, the raw current time is used instead.
                    val curDateTime = toDate(cDate.toStringFormat("MM/dd/yyyy"))?.time
                        ?: Date().time
                    val countDays = achieveDate.time - curDateTime

                    // TimeUnit.convert truncates toward zero. A deadline 10 days ahead gives 10,
                    // which is orange. A deadline 12 hours in the past gives 0 rather than -1, so
                    // it also shows orange, and red starts only at a full day overdue.
                    val days = TimeUnit.DAYS.convert(countDays, TimeUnit.MILLISECONDS)
                    binding.goalResultDateTv.setTextColor(
                        ContextCompat.getColor(
                            requireContext(), when {
                                days < 0 -> R.color.red
                                days <= 30 -> R.color.orange
                                else -> R.color.text_color
                            }
                        )
                    )
                }
            }
        }

        // The adapter is refreshed in a fixed order: updateData, then setData with the new list,
        // then a full rebind through notifyDataSetChanged.
        goalProgressViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
            it?.let { list ->
                adapter.updateData()
                adapter.setData(list)
                adapter.notifyDataSetChanged()
            }
        }


        // Setting isChecked in code fires the toggle checked-change listener, which restyles both
        // buttons. It does not fire the click listeners, so done(), setTotal() and
        // setDifferential() are not re-run.
        goalProgressViewModel.isCumulative.observe(viewLifecycleOwner) {
            it?.let { isCumulative ->
                if (isCumulative) {
                    binding.goalResultTotalTb.isChecked = true
                } else {
                    binding.goalResultDifferentialTb.isChecked = true
                }
            }
        }
    }

    /**
     * The whole string is set in the regular font. Then "(total)" and "(differential)", built from
     * their string resources, are each set in bold when indexOf finds them. If a substring is
     * missing (index -1), that step is skipped. Any exception is printed and the text is left as
     * the layout defines it.
     */
    private fun setInfoText() {
        try {
            val infoString = getText(R.string.enter_your_results_total)
            val total = "(" + getText(R.string.total) + ")"
            val differential = "(" + getText(R.string.differential) + ")"
            var i = infoString.indexOf(total)
            val infoText = infoString.setTextAppearance(
                ResourcesCompat.getFont(requireContext(), R.font.sf_pro_display_regular),
                start = 0,
                end = infoString.length
            )

            val boldInfoText = if (i != -1) infoText.setTextAppearance(
                ResourcesCompat.getFont(requireContext(), R.font.sf_pro_text_bold),
                start = i,
                end = i + total.length
            ) else infoText
            i = infoString.indexOf(differential)
            binding.myResultInfo.text = if (i != -1) boldInfoText.setTextAppearance(
                ResourcesCompat.getFont(requireContext(), R.font.sf_pro_text_bold),
                start = i,
                end = i + differential.length
            ) else boldInfoText
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both buttons share the toggle listener for styling. Their click listeners call done() before
     * switching mode, and only Total also calls goalTargetDisable first.
     */
    private fun setListeners() {
        binding.goalResultTotalTb.setOnCheckedChangeListener(toggle)
        binding.goalResultDifferentialTb.setOnCheckedChangeListener(toggle)

        binding.goalResultTotalTb.setOnClickListener {
            goalProgressViewModel.done()

            goalProgressViewModel.goalTargetDisable(requireContext())
            goalProgressViewModel.setTotal()

        }

        binding.goalResultDifferentialTb.setOnClickListener {
            goalProgressViewModel.done()

            goalProgressViewModel.setDifferential()
        }
    }

    /**
     * When parentObjectId is 0, ivIcon is shown and filled from the goal's image, falling back to
     * the category resource or the default category icon when goalType is null. For any other
     * parentObjectId, ivMilestoneIcon is shown instead.
     */
    private fun showIcon(goal: Goal) {
        binding.ivMilestoneIcon.visibility =
            if (goal.parentObjectId == 0L) View.GONE
            else View.VISIBLE
        binding.ivIcon.visibility =
            if (goal.parentObjectId == 0L) View.VISIBLE
            else View.GONE
        if (goal.parentObjectId == 0L) {
            val imgResource = goal.goalType?.categorySmallResID() ?: R.drawable.ic_goal_category

            loadImage(
                context,
                goal.imageFile,
                goal.image,
                imgResource,
                binding.ivIcon
            )
        }
    }

    /**
     * A completed goal hides the bar with INVISIBLE, so its layout space is kept. An On Hold goal
     * gets a gray bar. Every other status is coloured by daysBeforeAchieveDate: below 0 is red, 0
     * to 30 is orange, above 30 is blue.
     */
    private fun setProgressBar(goal: Goal) {
        binding.tvLabelContainer.visibility =
            if (goal.parentObjectId == 0L) View.VISIBLE
            else View.GONE
        binding.tvLabelMilestoneContainer.visibility =
            if (goal.parentObjectId == 0L) View.GONE
            else View.VISIBLE
        when (goal.status) {
            "Completed" -> {
                binding.goalResultPb.visibility = View.INVISIBLE
            }
            "On Hold" -> {
                binding.goalResultPb.visibility = View.VISIBLE

                binding.goalResultPb.progressDrawable =
                    ContextCompat.getDrawable(requireContext(), R.drawable.progress_bar_background_gray)
            }

            else -> {
                when {
                    goal.daysBeforeAchieveDate() < 0 -> {
                        binding.goalResultPb.progressDrawable =
                            ContextCompat.getDrawable(requireContext(), R.drawable.progress_bar_background_red)
                    }
                    goal.daysBeforeAchieveDate() <= 30 -> {
                        binding.goalResultPb.progressDrawable =
                            ContextCompat.getDrawable(requireContext(), R.drawable.progress_bar_background_orange)
                    }
                    else -> {
                        binding.goalResultPb.progressDrawable =
                            ContextCompat.getDrawable(requireContext(), R.drawable.progress_bar_background_blue)
                    }
                }
            }
        }
        // Progress
        binding.goalResultPb.progress = goal.progress.toInt()

        // Set Target-Value
        if (goal.parentObjectId != 0L) {
            // Target text is set only when parentObjectId is non-zero; otherwise tvTargetValue
            // keeps its previous text.
            var cr = ""
            // A prefix like "3/" is added only for a positive current result, formatted through
            // decimal().
            if (goal.currentResult > 0f) {
                cr = "${goal.currentResult.decimal()}/"
            }

            var unit: String? = requireContext().getString(R.string.units)
            var unite: String? = requireContext().getString(R.string.unit)

            // A target above 1 uses the plural default unit, and any other non-zero target, such
            // as 0.5 or a negative value, uses the singular one. The goal's unit name replaces
            // either default when unitObject is set. For example, result 3 with target 10 and no
            // unit gives "3/10" plus the plural units string, while a target of 0 clears the text.
            binding.tvTargetValue.text =
                if (goal.quantitativeTarget > 1f) {
                    if (goal.unitObject != null)
                        unit = goal.unitObject?.name
                    "$cr${goal.quantitativeTarget.decimal()} $unit"
                }
                else if (goal.quantitativeTarget != 0.0) {
                    if (goal.unitObject != null)
                        unite = goal.unitObject?.name
                    "$cr${goal.quantitativeTarget.decimal()} $unite"
                }
                else null
        }
    }

    /**
     * Picks the check icon colour the same way as the progress bar, except that Completed and On
     * Hold both get gray. It then builds the label from the truncated percentage, for example
     * "72%", inserted into the progresses string and passed to setTextFont with the semi-bold
     * font.
     */
    private fun setLabel1(goal: Goal) {
        binding.tvLabel1.visibility =
            if (goal.parentObjectId == 0L) View.VISIBLE
            else View.GONE

        val tvLabel1DrawableId = when (goal.status) {
            "Completed", "On Hold" -> {
                R.drawable.ic_check_gray
            }
            else -> {
                when {
                    goal.daysBeforeAchieveDate() < 0 -> {
                        R.drawable.ic_check_red
                    }
                    goal.daysBeforeAchieveDate() <= 30 -> {
                        R.drawable.ic_check_orange
                    }
                    else -> {
                        R.drawable.ic_check_blue
                    }
                }
            }
        }
        binding.tvLabel1.setCompoundDrawablesWithIntrinsicBounds(tvLabel1DrawableId, 0, 0, 0)

        val progress = "${goal.progress.toInt()}%"
        val label =
            progress.setTextFont(
                ResourcesCompat.getFont(requireContext(), R.font.sf_pro_text_semi_bold),
                String.format(resources.getString(R.string.progresses), progress)
            )
        if (goal.parentObjectId == 0L) binding.tvLabel1.visibility = View.VISIBLE

        // This colour is overwritten right after by completed() or unCompleted() in the goal
        // observer.
        binding.tvLabel1.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                when (goal.status) {
                    "Completed", "On Hold" -> R.color.text_light
                    else -> R.color.rv_item_date_text_color
                }
            )
        )
        binding.tvLabel1.text = label
    }


    /**
     * Greys out the title, note, label, target and date. It also strikes through the title while
     * keeping its other paint flags through OR, and switches the milestone icon and card
     * background to their completed variants.
     */
    private fun completed() {
        val color = ContextCompat.getColor(requireContext(), R.color.bali_hai)

        binding.goalResultTitleTv.setTextColor(color)
        binding.goalResultNoteTv.setTextColor(color)
        binding.tvLabel1.setTextColor(color)
        binding.tvTargetValue.setTextColor(color)
        binding.goalResultDateTv.setTextColor(color)
        binding.goalResultTitleTv.apply {
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
        binding.ivMilestoneIcon.setImageResource(R.drawable.ic_complete)
        binding.titleContainerGoalResult.background = ContextCompat.getDrawable(requireContext(), R.drawable.card_view_completed_background)
    }

    private fun unCompleted() {
        // Reverses completed(): it restores the dark text colour, the flag icon and the
        // uncompleted card background.
        val color = ContextCompat.getColor(requireContext(), R.color.darkGreyColor)
        binding.goalResultTitleTv.setTextColor(color)
        binding.goalResultNoteTv.setTextColor(color)
        binding.tvLabel1.setTextColor(color)
        binding.tvTargetValue.setTextColor(color)
        binding.goalResultDateTv.setTextColor(color)
        binding.goalResultTitleTv.apply {
            // Clearing only the strike-through bit keeps the other paint flags.
            paintFlags = paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        binding.ivMilestoneIcon.setImageResource(R.drawable.ic_flag)
        binding.titleContainerGoalResult.background = ContextCompat.getDrawable(requireContext(), R.drawable.card_view_uncompleted_background)
    }

    /**
     * Runs on every checked-state change of either button. It styles the button that fired as
     * selected (blue text, checked background) and the other as unselected, based only on the
     * button id.
     */
    private val toggle = CompoundButton.OnCheckedChangeListener { button, _ ->
        when (button.id) {
            R.id.goal_result_total_tb -> {
                binding.goalResultTotalTb.setBackgroundResource(R.drawable.button_segmented_left_checked)
                binding.goalResultTotalTb.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_blue))

                binding.goalResultDifferentialTb.setBackgroundResource(R.drawable.button_segmented_left_un_checked)
                binding.goalResultDifferentialTb.setTextColor(ContextCompat.getColor(requireContext(), R.color.bali_hai))
            }
            R.id.goal_result_differential_tb -> {
                binding.goalResultDifferentialTb.setBackgroundResource(R.drawable.button_segmented_left_checked)
                binding.goalResultDifferentialTb.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_blue))

                binding.goalResultTotalTb.setBackgroundResource(R.drawable.button_segmented_left_un_checked)
                binding.goalResultTotalTb.setTextColor(ContextCompat.getColor(requireContext(), R.color.bali_hai))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    /**
     * Done saves through done() before popping the back stack, while Back only pops. Every item,
     * including any other id, reports the event as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back ->
                navController?.popBackStack()
            R.id.done -> {
                goalProgressViewModel.done()
                navController?.popBackStack()
            }
        }

        return true
    }

    /**
     * When the current day of year differs from selectedDay, this navigates to the same
     * destination with the same arguments and pops the existing entry inclusively, so a new
     * instance replaces this one. For example, a day moving from 120 to 121 reloads the screen.
     * The activity check skips this while the fragment is detached.
     */
    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            val currentDay = removeTime(Date())?.getDayOfYear()
            if (currentDay != selectedDay && activity != null) {
                navController?.navigate(
                    R.id.goalResultFragment, arguments,
                    NavOptions.Builder()
                        .setPopUpTo(R.id.goalResultFragment, true)
                        .build()
                )
                selectedDay = currentDay
            }
        }
    }

    override fun onDestroyView() {
        // Balances the addTimeLineListener call in onViewCreated, so day changes after the view is
        // gone do not trigger navigation from this listener.
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
        // Clearing the binding stops the fragment from keeping the destroyed view hierarchy.
        _binding = null

        super.onDestroyView()
    }

    companion object {
        const val TAG = "GoalProgressFragment"
        private const val ARG_GOAL_OBJECT_ID = "goalObjectID"
        private const val ARG_IS_FULL = "isFull"

        /**
         * Stores the id and flag under the same keys onCreate reads, so isFull defaults to false
         * and the view model is initialized.
         */
        fun newInstance(goalObjectId: Long, isFull: Boolean = false) =
            GoalResultFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_GOAL_OBJECT_ID, goalObjectId)
                    putBoolean(ARG_IS_FULL, isFull)
                }
            }
    }
}
