/*
 * Shows two lists, morning-thought sections and question answers, fed from
 * MorningThoughtsViewModel, and sends user actions from item listeners, swipe menus, a
 * display-options dialog and the toolbar menu back to that view model or into navigation. Data
 * flows one way: onViewCreated observes the view model's LiveData and pushes each emission into an
 * adapter, while edits go back through callbacks and are saved in onPause. The activity-scoped
 * QuestionDetailsViewModel hands the question being added or edited to the details screen, so it
 * is posted before navigating there. A timeline listener, registered in onViewCreated and removed
 * in onDestroyView, reloads the screen when the calendar day changes.
 */
package com.dorsafen.goalswizard.ui.main.today.morningthoughts

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import androidx.recyclerview.widget.ItemTouchHelper
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.adapters.QuestionAnswerAdapter
import com.dorsafen.goalswizard.databinding.FragmentMorningThoughtsBinding
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.extensions.getDayOfYear
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.QuestionDetailsViewModel
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import java.util.Date

class MorningThoughtsFragment : BaseFragment(false) {

    private var _binding: FragmentMorningThoughtsBinding? = null
    /**
     * Throws when read outside the span from onCreateView to onDestroyView, because _binding is
     * null there.
     */
    private val binding get() = _binding!!

    /**
     * mainViewModel and questionDetailsViewModel are shared with the host activity, while
     * morningThoughtsViewModel belongs to this fragment instance only.
     */
    private val mainViewModel by activityViewModels<MainViewModel>()
    private val questionDetailsViewModel by activityViewModels<QuestionDetailsViewModel>()
    private val morningThoughtsViewModel by viewModels<MorningThoughtsViewModel>()
    private val displayOptionsDialogFragment by restoredDialog("DisplayOptionsDialogFragment") {
        DisplayOptionsDialogFragment()
    }

    /**
     * Day-of-year of today with the time removed. It is nullable because removeTime may return
     * null, and it is compared against the current day on each timeline update.
     */
    private var selectedDay = Date().removeTime()?.getDayOfYear()
    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            val currentDay = Date().removeTime()?.getDayOfYear()
            // When the day has moved on, for example from 45 to 46, the listener navigates to this
            // same destination with the same arguments. It pops the current entry inclusively, so
            // the back stack holds one copy. The activity check skips this while the fragment is
            // detached.
            if (currentDay != selectedDay && activity != null) {
                navController?.navigate(
                    R.id.morningThoughtsFragment, arguments,
                    NavOptions.Builder()
                        .setPopUpTo(R.id.morningThoughtsFragment, true)
                        .build()
                )
                // Recording the new day stops later updates on the same day from navigating again.
                selectedDay = currentDay
            }
        }
    }

    /**
     * Forwards adapter item events to the fragment's view model with their section and object ids
     * unchanged.
     */
    private val listener = object : MorningThoughtsListener {
        override fun onSectionClickListener(sectionId: Long) {
            morningThoughtsViewModel.onSectionClick(sectionId)
        }

        override fun onFocusChangeListener(sectionId: Long, objectId: Long) {
            morningThoughtsViewModel.onItemFocusChange(sectionId, objectId)
        }

        override fun onItemAddClickListener(sectionId: Long, objectId: Long) {
            morningThoughtsViewModel.onItemAddClickListener(sectionId, objectId)
        }

    }

    override val screenEventName: String = "Morning_Thoughts"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.morning_thoughts)
        _binding = FragmentMorningThoughtsBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with removeTimeChangeListener in onDestroyView, so the listener only runs while a
        // view exists.
        TimeLineController.addTimeLineListener(timeLineUpdateListener)
        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.MorningThoughtsView)
        val activity = requireActivity()
        CoachMarkController.addPage(activity, Page.PageNames.MorningThoughtsFragment)
        morningThoughtsViewModel.questionInit()

        // The add-category item closes the dialog and opens the add screen with type 1. The
        // hide-default-questions item reveals hidden questions when it is selected. Every clicked
        // item, including add-category after it has navigated, then goes through
        // menuManager.itemClick.
        displayOptionsDialogFragment.setOnClickListener { menuItem ->
            if (menuItem.id.toInt() == R.id.display_options_morning_thoughts_button_add_category) {
                displayOptionsDialogFragment.dismiss()
                navigateToFragment(
                    R.id.morningThoughtsFragment,
                    R.id.action_morningThoughtsFragment_to_addFragment, bundleOf(
                        "type" to 1
                    )
                )
            } else {
                if (menuItem.id.toInt() == R.id.display_options_morning_thoughts_group_hide_default_questions) {
                    if (menuItem.isSelected) {
                        morningThoughtsViewModel.unHideQuestion()
                    }
                }
            }
            morningThoughtsViewModel.menuManager.itemClick(menuItem)
        }
        // Keeps the dialog's menu items in step with the view model's list, and a null list passes
        // through as is.
        morningThoughtsViewModel.displayOptionsDataSet.observe(viewLifecycleOwner) { displayOptionsDataSet: List<MenuItem>? ->
            displayOptionsDialogFragment.menuItemsLiveData.value = displayOptionsDataSet
        }

        initMorningThoughtsListSection()
        initQuestionsSection()

        binding.btnAddQuestion.setOnClickListener {
            // A new blank QuestionAnswer tagged "morning_thoughts_manual" is posted to the shared
            // view model. postValue delivers it on the main thread later, and the details screen
            // receives the latest value once it observes.
            questionDetailsViewModel.questionAnswerLiveData.postValue(
                QuestionAnswer(
                    "morning_thoughts_manual",
                    ""
                )
            )
            navigateToFragment(
                R.id.morningThoughtsFragment,
                R.id.action_morningThoughtsFragment_to_questionDetailsFragment
            )
        }
        // Clears the hide-default-questions option first, then shows the hidden questions again.
        binding.btnDisplayHiddenQuestion.setOnClickListener {
            morningThoughtsViewModel.unSelectHideDefaultQuestions()
            morningThoughtsViewModel.unHideQuestion()
        }

        // Visibility comes from showDisplayHiddenQuestionButton(), not from the emitted Boolean,
        // which the observer ignores.
        morningThoughtsViewModel.atListOneQuestionHidden.observe(viewLifecycleOwner) { atListOneQuestionHidden: Boolean? ->
            if (!morningThoughtsViewModel.showDisplayHiddenQuestionButton()) {
                binding.btnDisplayHiddenQuestion.visibility = View.GONE
            } else {
                binding.btnDisplayHiddenQuestion.visibility = View.VISIBLE
            }
        }
        binding.btnNext.setOnClickListener {
            val navController = this.navController
            // Navigates only while this fragment is the current destination. If a second tap
            // arrives after navigation has already moved on, the action id would not resolve from
            // the new destination, and Navigation throws for that.
            if (navController != null && navController.currentDestination != null && navController.currentDestination!!.id == R.id.morningThoughtsFragment) {
                navigateToFragment(
                    R.id.morningThoughtsFragment,
                    R.id.action_morningThoughtsFragment_to_planMyDayFragment
                )
            }
        }
        binding.nestedScroll.isNestedScrollingEnabled = false
    }

    override fun onPause() {
        super.onPause()
        // Saving on every pause keeps edits when the user navigates away or the app goes to the
        // background.
        morningThoughtsViewModel.save()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.morning_thoughts, menu)
    }

    /**
     * Returns true for every item, including unmatched ones, so the superclass handler never sees
     * any selection.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                val navController = this.navController
                if (navController != null) {
                    navController.navigateUp()
                }
            }
            R.id.display_options -> {
                val fragmentManager = requireActivity().supportFragmentManager
                displayOptionsDialogFragment.show(fragmentManager, "DisplayOptionsDialogFragment")
            }
            // Unlike btnNext, this path does not check the current destination before navigating.
            R.id.next -> navigateToFragment(
                R.id.morningThoughtsFragment,
                R.id.action_morningThoughtsFragment_to_planMyDayFragment
            )
        }
        return true
    }

    /**
     * Builds the question list. Its swipe menu reports adapter positions, and the view model
     * resolves them against its own data set.
     */
    private fun initQuestionsSection() {

        val adapter = QuestionAnswerAdapter()
        binding.rvQuestions.adapter = adapter
        val recyclerViewSwipeMenu = RecyclerViewSwipeMenu(
            requireContext(),
            binding.rvQuestions
        )
        ItemTouchHelper(recyclerViewSwipeMenu).attachToRecyclerView(binding.rvQuestions)
        // Only ACTION_DOWN events from the activity-wide touch stream reach the swipe menu. Both
        // list sections observe the same LiveData, so each down event goes to both menus.
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner) { motionEvent: MotionEvent? ->
            if (motionEvent != null) {
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    recyclerViewSwipeMenu.onActionDown(motionEvent)
                }
            }
        }
        // Delete and hide act on the position directly. Edit looks up the item first and does
        // nothing when get returns null, and otherwise posts the item before opening the details
        // screen.
        recyclerViewSwipeMenu.setOnClickListener { item: android.view.MenuItem, pos: Int ->
            val id = item.itemId
            if (id == R.id.delete_question) {
                morningThoughtsViewModel.delete(pos)
            } else if (id == R.id.edit_question) {
                val questionAnswer = morningThoughtsViewModel.get(pos)
                if (questionAnswer != null) {
                    questionDetailsViewModel.questionAnswerLiveData.postValue(questionAnswer)
                    navigateToFragment(
                        R.id.morningThoughtsFragment,
                        R.id.action_morningThoughtsFragment_to_questionDetailsFragment
                    )
                }
            } else if (id == R.id.hide_question) {
                morningThoughtsViewModel.hide(pos)
            }
        }
        morningThoughtsViewModel.dataSetLiveData.observe(viewLifecycleOwner) { questionAnswers: List<QuestionAnswer> ->
            adapter.setDataSet(questionAnswers)
        }
    }

    private fun initMorningThoughtsListSection() {
        // Stable ids are required here because the delete handler turns a swipe position into an
        // item id through getItemId.
        val adapter = MorningThoughtsAdapter(listener)
        adapter.setHasStableIds(true)
        binding.rvMorningThoughts.adapter = adapter
        val recyclerViewSwipeMenu = RecyclerViewSwipeMenu(
            requireContext(), binding.rvMorningThoughts
        )
        ItemTouchHelper(recyclerViewSwipeMenu)
            .attachToRecyclerView(binding.rvMorningThoughts)
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner) { motionEvent: MotionEvent? ->
            if (motionEvent != null) {
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    recyclerViewSwipeMenu.onActionDown(motionEvent)
                }
            }
        }
        recyclerViewSwipeMenu.setOnClickListener { item: android.view.MenuItem, pos: Int ->
            val id = item.itemId
            if (id == R.id.delete) {
                binding.rvMorningThoughts.invalidateItemDecorations()
                // The position is converted to the adapter's stable id, so onRemoveClick
                // identifies the entry by id rather than by its place in the list.
                val itemId = adapter.getItemId(pos)
                morningThoughtsViewModel.onRemoveClick(itemId)
            }
        }
        // Each emission replaces the adapter's sections in full.
        morningThoughtsViewModel.sectionsDataSetLiveData.observe(viewLifecycleOwner) { sections: List<Section> ->
            adapter.setSections(
                sections
            )
        }
    }

    /**
     * The coach-mark page and the timeline listener are unregistered before the binding is
     * cleared. After this, any read of binding throws until onCreateView runs again.
     */
    override fun onDestroyView() {
        CoachMarkController.removePage(Page.PageNames.MorningThoughtsFragment)
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
        _binding = null
        super.onDestroyView()
    }
}
