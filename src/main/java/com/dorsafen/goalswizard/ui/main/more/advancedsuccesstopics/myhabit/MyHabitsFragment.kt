/*
 * Shows the user's habits as two swipeable lists, one created with the "support" kind and one with
 * "prevent", plus a list of habit question answers, and moves on through a Next menu item. Each
 * habit list has its own GoalSettingsAdapter and SwipeController, filled from LiveData in
 * GoalSettingsListViewModel and fully refreshed on every emission. Item clicks, checkbox clicks
 * and swipe-menu deletions all go back to the view models. Next saves the answers under "habit"
 * before navigating, so saving always comes before leaving the screen.
 */
package com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics.myhabit

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.adapters.QuestionAnswersAdapter
import com.dorsafen.goalswizard.databinding.FragmentMyHabitsBinding
import com.dorsafen.goalswizard.services.Callback
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.controls.SwipeController
import com.dorsafen.goalswizard.ui.main.controls.SwipeMenuController
import com.dorsafen.goalswizard.ui.main.goals.GoalSettingsAdapter
import com.dorsafen.goalswizard.ui.main.goals.GoalSettingsListViewModel
import com.dorsafen.goalswizard.ui.main.goals.GoalSettingsViewModel
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.viewmodels.QuestionAnswerListViewModel
import com.dorsafen.goalswizard.wizard.database.models.GoalSettings
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

class MyHabitsFragment : BaseFragment(false) {

    /**
     * Scoped to the activity, so it outlives this fragment and is shared with other fragments of
     * that activity; the two below are scoped to this fragment.
     */
    private val goalSettingsViewModel: GoalSettingsViewModel by activityViewModels()
    private val goalSettingsListViewModel: GoalSettingsListViewModel by viewModels()
    private val questionAnswerListViewModel: QuestionAnswerListViewModel by viewModels()

    private var goodHabitsAdapter: GoalSettingsAdapter? = null
    private var negativeHabitsAdapter: GoalSettingsAdapter? = null

    private var _binding: FragmentMyHabitsBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws
     * because the backing field is null.
     */
    private val binding get() = _binding!!

    override val screenEventName: String = "My_Habits"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        this.setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.my_habits, true)
        _binding = FragmentMyHabitsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // May return null, so the info click handler further down is attached only when a view
        // comes back.
        val infoView = infoClickListener()

        binding.addGoodHabits.setOnClickListener {
            goalSettingsViewModel.create(
                "support",
                navController,
                R.id.habitsFragment_to_editValueFragment,
                requireContext()
            )
        }
        // The same controller is passed to the adapter and to ItemTouchHelper, so swipe gestures
        // and the swipe menu share one object.
        val swipeControllerEvents = SwipeController(requireContext(), onSwipeMenuClickListenerGoodHabits)
        // Starts empty; the observer below supplies the real list.
        goodHabitsAdapter = GoalSettingsAdapter(emptyList(), goalSettingsAdapterCallback, swipeControllerEvents)
        // Must come before the adapter is set on the RecyclerView, because RecyclerView.Adapter
        // rejects this change once it has observers.
        goodHabitsAdapter!!.setHasStableIds(true)
        binding.goodHabitsRv.adapter = goodHabitsAdapter
        ItemTouchHelper(swipeControllerEvents).attachToRecyclerView(binding.goodHabitsRv)
        // Tied to viewLifecycleOwner, so recreating the view does not stack a second observer on
        // the same LiveData.
        goalSettingsListViewModel.goodHabits.observe(viewLifecycleOwner, {
            goalsSettings -> goalsSettings?.apply {
            // Newest ids first, e.g. ids 3, 7, 5 become 7, 5, 3; swipe positions index this sorted
            // list.
            goodHabitsAdapter?.goalSettingsList = goalsSettings.sortedByDescending { it.id }
            goodHabitsAdapter?.notifyDataSetChanged()
        }
        })

        binding.addNegativeHabits.setOnClickListener {
            goalSettingsViewModel.create(
                "prevent",
                navController,
                R.id.habitsFragment_to_editValueFragment,
                requireContext()
            )
        }
        val swipeControllerEventsNegativeHabits = SwipeController(requireContext(), onSwipeMenuClickListenerNegativeHabits)
        negativeHabitsAdapter = GoalSettingsAdapter(emptyList(), goalSettingsAdapterCallback, swipeControllerEventsNegativeHabits)
        negativeHabitsAdapter!!.setHasStableIds(true)
        binding.negativeHabitsRv.adapter = negativeHabitsAdapter
        ItemTouchHelper(swipeControllerEventsNegativeHabits).attachToRecyclerView(binding.negativeHabitsRv)
        // Same wiring as the good-habit list, with its own adapter and controller so positions are
        // not mixed between the two lists.
        goalSettingsListViewModel.negativeHabits.observe(viewLifecycleOwner, {
                goalsSettings -> goalsSettings?.apply {
            negativeHabitsAdapter?.goalSettingsList = goalsSettings.sortedByDescending { it.id }
            negativeHabitsAdapter?.notifyDataSetChanged()
        }
        })

        val adapter = QuestionAnswersAdapter()
        binding.habitsQuestionsRv.adapter = adapter
        // A null emission is skipped by the safe call; an empty list clears the adapter.
        questionAnswerListViewModel.habits.observe(viewLifecycleOwner, { answers -> answers?.apply {
            val values = ArrayList<Pair<QuestionAnswersAdapter.ViewType, QuestionAnswer>>()
            for (answer in answers) {
                // Every answer is shown with the Answer1 view type.
                values.add(Pair(QuestionAnswersAdapter.ViewType.Answer1, answer))
            }
            adapter.setData(values)
            adapter.notifyDataSetChanged()
        }})

        infoView?.setOnClickListener {
            // WebActivity gets the title, page URL, video URL and image resource id as extras.
            val intent = Intent(requireActivity(), WebActivity::class.java)
            intent.putExtra("title", resources.getString(R.string.learn_more_title_notice_your_habits))
            intent.putExtra("url", resources.getString(R.string.learn_more_url_notice_your_habits))
            intent.putExtra("videoUrl", resources.getString(R.string.learn_more_video_url_notice_your_habits))
            intent.putExtra("imageId", R.drawable.intro_notice_your_habits)
            startActivity(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_next, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.next   -> {
                // Answers are saved before navigation so they are stored even though the fragment
                // leaves the screen.
                questionAnswerListViewModel.save("habit")
                navigateToFragment(R.id.habits_fragment, R.id.habitsFragment_to_skillsFragment)
            }
            R.id.back   -> navController?.popBackStack()
        }
        // Returns true for every item, including ones not matched above, so unhandled items are
        // reported as consumed.
        return true
    }

    /**
     * One callback serves both habit adapters: a row click opens editing through the same
     * navigation action used for creating, and a checkbox click updates the checked state through
     * the list view model.
     */
    private val goalSettingsAdapterCallback = object : Callback {
        override fun onItemClick(goalSettings: GoalSettings) {
            goalSettingsViewModel.edit(goalSettings, navController, R.id.habitsFragment_to_editValueFragment, requireContext())
        }
        override fun onCheckboxClick(goalSettings: GoalSettings) {
            goalSettingsListViewModel.setGoalSettingsChecked(goalSettings)
        }
    }

    // Swipe menu item 1 deletes the swiped habit
    private val onSwipeMenuClickListenerGoodHabits: (SwipeMenuController.MenuItem, Int) -> Unit = { menuItem, position ->
        when (menuItem.id) {
            // Only menu id 1 has an action; any other id is ignored.
            1   -> {
                // The position is used as an index into the id-descending list the observer last
                // assigned, and nothing happens if the adapter or list is null.
                goodHabitsAdapter?.goalSettingsList?.get(position)?.apply {
                    goalSettingsListViewModel.deleteGoalSettings(this)
                }
            }
        }
    }

    /**
     * Mirrors the good-habit listener but reads from the negative-habit adapter, so a swipe
     * deletes from the list it happened in.
     */
    private val onSwipeMenuClickListenerNegativeHabits: (SwipeMenuController.MenuItem, Int) -> Unit = { menuItem, position ->
        when (menuItem.id) {
            1   -> {
                negativeHabitsAdapter?.goalSettingsList?.get(position)
                    ?.apply {
                        goalSettingsListViewModel.deleteGoalSettings(this)
                    }
            }
        }
    }
}
