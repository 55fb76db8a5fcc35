/*
 * Shows the daily reflection questions for today or for yesterday in a swipeable list, where the
 * user can delete, hide, edit or add questions and then move on to the time log. Live data from
 * the fragment-scoped reflections view model drives the adapter, the hidden-question button and
 * the display-options dialog. Edits and additions pass through the activity-scoped question
 * details view model before navigating. The yesterday flag is read in onCreate, before the view
 * model is initialized, and is later carried into the next page; pending changes are saved in
 * onPause.
 */
package com.dorsafen.goalswizard.ui.main.today.dailyreflections

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.adapters.QuestionAnswerAdapter
import com.dorsafen.goalswizard.databinding.FragmentDailyReflectionsBinding
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.QuestionDetailsViewModel
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

class DailyReflectionsFragment : BaseFragment(true) {

    private var _binding: FragmentDailyReflectionsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Activity-scoped, so the question details screen reads the same instance that this fragment
     * posts into before navigating.
     */
    private val questionDetailsViewModel: QuestionDetailsViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()
    private val dailyReflectionsViewModel: DailyReflectionsViewModel by viewModels()
    /**
     * A single dialog instance lives as long as the fragment and is reused on every show; its
     * click listener and items are wired in onViewCreated.
     */
    private val hideQuestionsDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    private var isYesterday = false

    override val screenEventName: String = "Daily_Reflections"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A missing bundle or a missing key both yield false, which means today.
        isYesterday = arguments?.getBoolean("yesterday", false) ?: false
        // Runs once per fragment instance, before onViewCreated subscribes to the view model's
        // live data.
        dailyReflectionsViewModel.initialize(this, isYesterday)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        setTitle(R.string.daily_reflections)

        _binding = FragmentDailyReflectionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.DailyReflectionsView)

        CoachMarkController.addPage(requireActivity(), Page.PageNames.DailyReflectionsFragment)

        val questionAnswerAdapter = QuestionAnswerAdapter()

        binding.rvQuestions.adapter = questionAnswerAdapter

        val recyclerViewSwipeMenu = RecyclerViewSwipeMenu(requireContext(), binding.rvQuestions)
        // The swipe menu serves as the ItemTouchHelper callback, so swiping a row reveals its
        // menu.
        ItemTouchHelper(recyclerViewSwipeMenu).attachToRecyclerView(binding.rvQuestions)

        // Only ACTION_DOWN events are forwarded; other touch actions from mainViewModel are
        // ignored here.
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner) {
            if (it?.action == MotionEvent.ACTION_DOWN) {
                recyclerViewSwipeMenu.onActionDown(it)
            }
        }

        recyclerViewSwipeMenu.setOnClickListener { menuItem, position ->

            when (menuItem.itemId) {
                R.id.delete_question -> {
                    dailyReflectionsViewModel.delete(position)
                }
                R.id.edit_question -> {
                    val questionAnswer = dailyReflectionsViewModel.get(position)
                    // A position with no question returns null and skips navigation.
                    if (questionAnswer != null) {
                        // postValue delivers the value asynchronously, and navigation starts
                        // straight after it.
                        questionDetailsViewModel.questionAnswerLiveData.postValue(questionAnswer)
                        navigateToFragment(
                            R.id.dailyReflectionsFragment,
                            R.id.action_dailyReflectionsFragment_to_questionDetailsFragment
                        )
                    }
                }
                R.id.hide_question -> {
                    dailyReflectionsViewModel.hide(position)
                }
            }
        }

        // The first empty data set is skipped; later empty ones notify the coach marks
        var isEmptyDSs = 0
        dailyReflectionsViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                if (it.isEmpty()) {
                    if (isEmptyDSs == 0)
                        isEmptyDSs++
                    else
                        CoachMarkController.rvGroupAdapterEmptyItems()
                }
            }

            // Each emission replaces the adapter's whole data set.
            questionAnswerAdapter.setDataSet(it!!)
        }

        hideQuestionsDisplayOptionsDialogFragment.setOnClickListener {

            // A click on the hide-default-questions option while it reads as selected restores
            // hidden questions first; every click, whatever its id, is then passed to the menu
            // manager.
            if (it.id.toInt() == R.id.display_options_daily_ref_group_hide_default_questions) {
                if (it.isSelected)
                    dailyReflectionsViewModel.unHideQuestion()
            }

            dailyReflectionsViewModel.menuManagerDailyRef.itemClick(it)
        }

        dailyReflectionsViewModel.hideQuestionsDisplayOptionsLiveData.observe(viewLifecycleOwner) {
            // Setting value directly is allowed because observers run on the main thread.
            hideQuestionsDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        }

        binding.btnAddQuestion.setOnClickListener {
            // Adding reuses the edit destination by handing it a fresh QuestionAnswer instead of
            // an existing one.
            questionDetailsViewModel.questionAnswerLiveData.postValue(
                QuestionAnswer(
                    "reflections_manual",
                    ""
                )
            )
            navigateToFragment(
                R.id.dailyReflectionsFragment,
                R.id.action_dailyReflectionsFragment_to_questionDetailsFragment
            )
        }

        binding.btnDisplayHiddenQuestion.setOnClickListener {
            // The hide option is cleared before questions are unhidden, so the two stay
            // consistent.
            dailyReflectionsViewModel.unSelectHideDefaultQuestions()
            dailyReflectionsViewModel.unHideQuestion()
        }

        dailyReflectionsViewModel.atListOneQuestionHidden.observe(viewLifecycleOwner) {
            // The observed value itself is unused; visibility is recomputed by the view model on
            // every change.
            if (dailyReflectionsViewModel.showDisplayHiddenQuestionButton())
                binding.btnDisplayHiddenQuestion.visibility = View.VISIBLE
            else
                binding.btnDisplayHiddenQuestion.visibility = View.GONE
        }

        binding.btnNext.setOnClickListener {
            openNextPage()
        }
    }

    override fun onPause() {
        super.onPause()

        // Saving on pause covers both navigating away and the app going to the background.
        dailyReflectionsViewModel.save()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.daily_reflections, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                val navController = this.navController
                // If no navController is available, nothing happens.
                navController?.navigateUp()
            }
            R.id.display_options -> {
                val fm = requireActivity().supportFragmentManager
                hideQuestionsDisplayOptionsDialogFragment.show(fm, null)
            }
            R.id.next -> {
                openNextPage()
            }
        }
        // Returns true for every item, unknown ids included, so the event is always marked as
        // handled.
        return true
    }

    /**
     * For example, isYesterday = true sends type 2 in the bundle.
     */
    private fun openNextPage() {
        // Time log type: 2 for yesterday, 1 for today
        navigateToFragment(R.id.dailyReflectionsFragment,
            R.id.action_dailyReflectionsFragment_to_timeLogFragment,
            bundleOf(
                "type" to if (isYesterday) 2 else 1
            ))
    }

    override fun onDestroyView() {
        // Undoes the addPage from onViewCreated; the binding is cleared before super so no view
        // reference outlives the view.
        CoachMarkController.removePage(Page.PageNames.DailyReflectionsFragment)
        _binding = null
        super.onDestroyView()
    }
}
