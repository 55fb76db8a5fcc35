/*
 * Shows the user's core values as a swipeable list and their core-value question answers as a
 * second list, then moves the user on to the habits step. Core values come from a fragment-scoped
 * list view model and are shown newest id first. Checkbox taps, row taps and swipe-menu deletes go
 * back through that view model or the activity-shared edit view model. Answers come from an
 * activity-shared view model and are saved under "corevalue" before navigating forward.
 */
package com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics.mypriorities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.adapters.QuestionAnswersAdapter
import com.dorsafen.goalswizard.databinding.FragmentMyPrioritiesBinding
import com.dorsafen.goalswizard.manager.PrefManager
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

class MyPrioritiesFragment : BaseFragment(false) {
    /**
     * Backing field for binding; it is non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentMyPrioritiesBinding? = null
    private var goalSettingsAdapter: GoalSettingsAdapter? = null
    /**
     * Scoped to the activity, so its state outlives this fragment and is shared with other
     * fragments of the same activity.
     */
    private val goalSettingsViewModel: GoalSettingsViewModel by activityViewModels()

    private val questionAnswerListViewModel: QuestionAnswerListViewModel by activityViewModels()
    /**
     * Scoped to this fragment, so the core-value list state is dropped along with the fragment.
     */
    private val goalSettingsListViewModel: GoalSettingsListViewModel by viewModels()

    /**
     * Checkbox toggles go to the list view model, and row taps open the edit screen for the tapped
     * item through the same navigation action as the add button.
     */
    private val goalSettingsAdapterCallback = object : Callback {
        override fun onCheckboxClick(goalSettings: GoalSettings) {
            goalSettingsListViewModel.setGoalSettingsChecked(goalSettings)
        }

        override fun onItemClick(goalSettings: GoalSettings) {
            goalSettingsViewModel.edit(
                goalSettings,
                navController,
                R.id.prioritiesFragment_to_editValueFragment,
                requireContext()
            )
        }
    }

    override val screenEventName: String get() {
        return "My_Priorities"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, and the
        // back/next menu never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.my_priorities, true)

        _binding = FragmentMyPrioritiesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the view reference so that any later use of binding fails instead of touching a
        // destroyed view.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // infoClickListener may return null, in which case no info handler is attached below.
        val infoButton: ImageView? = infoClickListener()

        binding.addCoreValue.setOnClickListener {
            // Starts a new item of kind "corevalue" and navigates to the edit screen to fill it
            // in.
            goalSettingsViewModel.create(
                "corevalue",
                navController = navController,
                R.id.prioritiesFragment_to_editValueFragment,
                requireContext()
            )
        }

        goalSettingsAdapter =
            GoalSettingsAdapter(
                callback = goalSettingsAdapterCallback,
                swipeController = SwipeController(requireContext(), onSwipeMenuClickListener = onSwipeMenuClickListener)
            )
        // Stable ids must be enabled before the adapter is attached to the RecyclerView, which is
        // why this comes before the assignment.
        goalSettingsAdapter?.setHasStableIds(true)
        binding.coreValuesRv.adapter = goalSettingsAdapter
        // The swipe controller serves as the ItemTouchHelper callback, so attaching it lets swipes
        // reveal the menu handled by onSwipeMenuClickListener.
        goalSettingsAdapter?.swipeController?.let {
            val itemTouchHelper = ItemTouchHelper(it)
            itemTouchHelper.attachToRecyclerView(binding.coreValuesRv)
        }

        goalSettingsListViewModel.coreValues.observe(viewLifecycleOwner) {
            if (it != null) {
                // Ids 3, 7 and 5 become 7, 5 and 3. Swipe-menu positions index this sorted list,
                // not the order the view model emitted.
                goalSettingsAdapter?.goalSettingsList = it.sortedByDescending { goalSettings -> goalSettings.id }
                goalSettingsAdapter?.notifyDataSetChanged()
            }
        }

        val coreQuestionsAdapter = QuestionAnswersAdapter()
        binding.coreQuestionsRv.adapter = coreQuestionsAdapter

        // Every answer is wrapped with ViewType.Answer1, so all rows use one row type. A null
        // emission leaves the previous rows in place.
        questionAnswerListViewModel.coreValues.observe(viewLifecycleOwner) {
            if (it != null) {
                val list: ArrayList<Pair<QuestionAnswersAdapter.ViewType, QuestionAnswer>> =
                    ArrayList()
                for (item in it) {
                    list.add(Pair(QuestionAnswersAdapter.ViewType.Answer1, item))
                }
                coreQuestionsAdapter.setData(list)
                coreQuestionsAdapter.notifyDataSetChanged()
            }
        }

        infoButton?.setOnClickListener {
            val title = resources.getString(R.string.learn_more_title_identify_your_values)
            val url = resources.getString(R.string.learn_more_url_identify_your_values)
            val videoUrl = resources.getString(R.string.learn_more_video_url_identify_your_values)

            openWebPage(title, url, videoUrl, R.drawable.intro_identify_your_values)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_next, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.next -> {
                // The habits intro page is shown only for the first two visits
                if (PrefManager.getOpenHabitsWebPageCount() < 2) {
                    // The counter is raised before opening, so stored counts 0 and 1 show the
                    // intro page. Once the count reaches 2, only the navigation happens. The web
                    // page is started after navigating, so it appears above the habits screen.
                    PrefManager.setOpenHabitsWebPageCount(PrefManager.getOpenHabitsWebPageCount() + 1)
                    openHabitFragment()
                    val title = resources.getString(R.string.learn_more_title_notice_your_habits)
                    val url = resources.getString(R.string.learn_more_url_notice_your_habits)
                    val videoUrl = resources.getString(R.string.learn_more_video_url_notice_your_habits)
                    openWebPage(title, url, videoUrl, R.drawable.intro_notice_your_habits)
                } else {
                    openHabitFragment()
                }
            }
            R.id.back -> {
                navController?.popBackStack()
            }
        }
        // Returns true for every item, including ids not handled above.
        return true
    }

    private fun openHabitFragment() {
        // The answers are saved before navigating away, so the habits step starts after the save
        // has been requested.
        questionAnswerListViewModel.save("corevalue")
        navigateToFragment(
            R.id.priorities_fragment,
            R.id.prioritiesFragment_to_habitsFragment
        )
    }

    private fun openWebPage(title: String, url: String, videoUrl: String, previewImg: Int) {
        // Passes the title, page and video addresses, and the preview drawable id, as extras named
        // title, url, videoUrl and imageId.
        val i = Intent(requireActivity(), WebActivity::class.java)
        i.putExtra("title", title)
        i.putExtra("url", url)
        i.putExtra("videoUrl", videoUrl)
        i.putExtra("imageId", previewImg)
        startActivity(i)
    }

    /**
     * Only menu id 1 acts: it deletes the item at that position in the adapter's current list.
     * Other ids do nothing.
     */
    private val onSwipeMenuClickListener: (SwipeMenuController.MenuItem, Int) -> Unit = {
            menuItem, position ->
        when (menuItem.id) {
            // Delete action
            1 -> {
                goalSettingsAdapter?.goalSettingsList?.get(position)
                    ?.let { goalSettingsListViewModel.deleteGoalSettings(goalSettings = it) }
            }
        }
    }

    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding
        get() = _binding!!
}
