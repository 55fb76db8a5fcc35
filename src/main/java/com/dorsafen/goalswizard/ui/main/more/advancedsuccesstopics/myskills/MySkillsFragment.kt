/*
 * Shows the user's skills list above a list of skill question answers, and lets the user add,
 * edit, check and swipe-delete skills, then move on. Skills flow from the skills LiveData of
 * GoalSettingsListViewModel into GoalSettingsAdapter, and answers flow from
 * QuestionAnswerListViewModel into QuestionAnswersAdapter. Row taps and checkbox clicks go through
 * the Callback to the view models, and swipe-menu actions go through SwipeController. The binding
 * is valid only between onCreateView and onDestroyView.
 */
package com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics.myskills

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
import com.dorsafen.goalswizard.databinding.FragmentMySkillsBinding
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

class MySkillsFragment : BaseFragment(false) {
    /**
     * Both activity-scoped view models are shared with other fragments of the same activity, while
     * goalSettingsListViewModel below lives only as long as this fragment.
     */
    private val goalSettingsViewModel: GoalSettingsViewModel by activityViewModels()
    private val questionAnswerListViewModel: QuestionAnswerListViewModel by activityViewModels()
    private val goalSettingsListViewModel: GoalSettingsListViewModel by viewModels()

    private var goalSettingsAdapter: GoalSettingsAdapter? = null
    private var _binding: FragmentMySkillsBinding? = null
    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView.
     */
    private val binding: FragmentMySkillsBinding get() = _binding!!

    private val goalSettingsAdapterCallback = object : Callback {
        override fun onItemClick(goalSettings: GoalSettings) {
            // Tapping a row opens the edit screen for that item through the
            // skillsFragment_to_editValueFragment action.
            goalSettingsViewModel.edit(goalSettings, navController, R.id.skillsFragment_to_editValueFragment, requireContext())
        }

        override fun onCheckboxClick(goalSettings: GoalSettings) {
            goalSettingsListViewModel.setGoalSettingsChecked(goalSettings)
        }
    }

    // Menu item with id 1 deletes the swiped skill
    private val onSwipeMenuClickListener: (SwipeMenuController.MenuItem, Int) -> Unit = {
            menuItem: SwipeMenuController.MenuItem, position: Int ->

        when (menuItem.id) {
            1 -> {
                // The position indexes the list as the observer stored it, sorted by descending
                // id, so it matches the row on screen.
                goalSettingsAdapter?.goalSettingsList?.get(position)?.let {
                    goalSettingsListViewModel.deleteGoalSettings(it)

                }
            }
        }
    }

    override val screenEventName: String get() {
        return "My_Skills"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitle(R.string.my_skills, true)
        _binding = FragmentMySkillsBinding.inflate(inflater, container, false)

    return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageView = infoClickListener()

        binding.addSkills.setOnClickListener {
            // Creates a new entry with the type string "mySkills" and opens the same edit screen
            // used for existing items.
            goalSettingsViewModel.create("mySkills", navController, R.id.skillsFragment_to_editValueFragment, requireContext())
        }

        val swipeController = SwipeController(requireContext(), onSwipeMenuClickListener)
        goalSettingsAdapter = GoalSettingsAdapter(callback = goalSettingsAdapterCallback, swipeController = swipeController)
        // RecyclerView throws IllegalStateException if this is set after the adapter has
        // observers, so it must come before the adapter is attached on the next line.
        goalSettingsAdapter?.setHasStableIds(true)
        binding.skillsRv.adapter = goalSettingsAdapter
        // The same SwipeController is both the adapter's swipe handler and the ItemTouchHelper
        // callback, so swipe gestures and menu clicks share one state.
        val itemTouchHelper = ItemTouchHelper(swipeController)
        itemTouchHelper.attachToRecyclerView(binding.skillsRv)

        goalSettingsListViewModel.skills.observe(viewLifecycleOwner) { goalSettings ->
            goalSettings?.let {
                // Newest id first, so skills with ids 3, 7 and 5 show as 7, 5, 3. A null emission
                // leaves the current list unchanged.
                goalSettingsAdapter?.goalSettingsList = it.sortedByDescending { goalSetting -> goalSetting.id }
                goalSettingsAdapter?.notifyDataSetChanged()
            }
        }

        val skillsQuestionsAdapter = QuestionAnswersAdapter()
        binding.skillsQuestionsRv.adapter = skillsQuestionsAdapter
        questionAnswerListViewModel.skills.observe(viewLifecycleOwner) { skillsList ->
            skillsList?.let {
                // Each answer is wrapped with ViewType.Answer1, so every row uses the same view
                // type.
                val finalList: MutableList<Pair<QuestionAnswersAdapter.ViewType, QuestionAnswer>> = mutableListOf()
                skillsList.forEach {
                    finalList.add(Pair(QuestionAnswersAdapter.ViewType.Answer1, it))
                }
                skillsQuestionsAdapter.setData(finalList)
                skillsQuestionsAdapter.notifyDataSetChanged()
            }
        }

        // The intent is built once and reused, and each click overwrites its title and url extras
        // with the same values.
        val importanceOfSettingYourSupportNetworkIntent = Intent(requireActivity(), WebActivity::class.java)
        // If infoClickListener returns null, no learn-more handler is set.
        imageView?.setOnClickListener {
            importanceOfSettingYourSupportNetworkIntent.putExtra("title",
                resources.getString(R.string.learn_more_title_utilize_your_skills))
            importanceOfSettingYourSupportNetworkIntent.putExtra("url",
                resources.getString(R.string.learn_more_url_utilize_your_skills))
            startActivity(importanceOfSettingYourSupportNetworkIntent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_next, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.next -> {
                // Answers are saved under "skill" before navigating to the passion screen.
                questionAnswerListViewModel.save("skill")
                navigateToFragment(R.id.skills_fragment, R.id.skillsFragment_to_passionFragment)
            }
            R.id.back -> {
                // Nothing happens if navController is null.
                navController?.popBackStack()
            }
        }
        // Returns true for every item, including unhandled ones, so the event is always reported
        // as consumed.
        return true
    }
}
