/*
 * Shows the passion screen, which holds a swipeable list of the user's passion entries and a list
 * of passion question answers, each refreshed from observed view-model data. Adding or tapping an
 * entry is handed to the shared goal settings view model, which navigates to the edit screen.
 * Swiping and choosing menu item 1 deletes the entry at that row. The binding is valid only
 * between onCreateView and onDestroyView. The Next menu item saves the answers and moves to the
 * dreams screen.
 */
package com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics.mypassion

import android.content.Context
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
import com.dorsafen.goalswizard.databinding.FragmentMyPassionBinding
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
import kotlin.Pair

class MyPassionFragment : BaseFragment(false) {

    private var _binding: FragmentMyPassionBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so view access must stay inside
     * the view's lifetime.
     */
    private val binding get() = _binding!!

    /**
     * Activity-scoped view models are shared with the other fragments of the activity, while
     * goalSettingsListViewModel below lives only as long as this fragment.
     */
    private val goalSettingsViewModel: GoalSettingsViewModel by activityViewModels()
    private val questionAnswerListViewModel: QuestionAnswerListViewModel by activityViewModels()
    private val goalSettingsListViewModel: GoalSettingsListViewModel by viewModels()
    private var goalSettingsAdapter: GoalSettingsAdapter? = null

    override val screenEventName: String = "My_Passion"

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
        setTitle(R.string.my_passion)
        _binding = FragmentMyPassionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.addPassion.setOnClickListener {
            goalSettingsViewModel.create("myPassion", navController, R.id.passionFragment_to_editValueFragment, requireContext())
        }

        // passion
        val swipeController = SwipeController(requireContext(), onSwipeMenuClickListener)
        // Kept in a field because the swipe menu listener reads its current list to find the
        // swiped item.
        goalSettingsAdapter = GoalSettingsAdapter(
            callback = goalSettingsAdapterCallback,
            swipeController = swipeController
        ).apply {
            setHasStableIds(true)
        }

        binding.passionRv.adapter = goalSettingsAdapter
        // Attaching the helper is what routes swipe gestures on this list to the swipe controller.
        ItemTouchHelper(swipeController).attachToRecyclerView(binding.passionRv)

        goalSettingsListViewModel.passions.observe(viewLifecycleOwner) { data ->
            data?.let {
                // Newest id first, so ids 3, 7, 5 show as 7, 5, 3. The swipe position later
                // indexes into this sorted list, so delete depends on this order.
                goalSettingsAdapter?.goalSettingsList = it.sortedByDescending { goalSettings -> goalSettings.id }
                goalSettingsAdapter?.notifyDataSetChanged()
            }
        }

        // passion questions
        val adapter = QuestionAnswersAdapter()
        binding.passionQuestionsRv.adapter = adapter

        questionAnswerListViewModel.passions.observe(viewLifecycleOwner) { data ->
            data?.let { list ->
                val pairs = ArrayList<Pair<QuestionAnswersAdapter.ViewType, QuestionAnswer>>()
                // Every answer is wrapped with ViewType.Answer1, so all rows use the same row
                // type.
                list.forEach { questionAnswer ->
                    pairs.add(Pair(QuestionAnswersAdapter.ViewType.Answer1, questionAnswer))
                }
                adapter.setData(pairs)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Property initializers run when the fragment is constructed, before onViewCreated, so this
     * callback and the swipe listener already exist when the adapter is built.
     */
    private val goalSettingsAdapterCallback = object : Callback {
        override fun onCheckboxClick(goalSettings: GoalSettings) {
            goalSettingsListViewModel.setGoalSettingsChecked(goalSettings)
        }

        override fun onItemClick(goalSettings: GoalSettings) {
            goalSettingsViewModel.edit(goalSettings, navController, R.id.passionFragment_to_editValueFragment, requireContext())
        }
    }

    private val onSwipeMenuClickListener: (SwipeMenuController.MenuItem, Int) -> Unit =
        { menuItem, pos ->
            if (menuItem.id == 1) { // delete
                // Looks up the row by adapter position. Menu items other than id 1 are ignored.
                goalSettingsAdapter?.goalSettingsList?.get(pos)?.let { goalSettingsListViewModel.deleteGoalSettings(it) }
            }
        }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_next, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.next -> {
                // The counter is persisted in PrefManager. Starting from 0, the first two Next
                // presses also open the web page, and later presses only navigate.
                if (PrefManager.openDreamsWebPageCount < 2) {
                    PrefManager.openDreamsWebPageCount = PrefManager.openDreamsWebPageCount + 1

                    // Navigation runs before WebActivity starts, so the web page opens above the
                    // dreams screen and closing it returns there.
                    openDreamsFragment()
                    openWebPage()
                }
                else
                    openDreamsFragment()
            }

            R.id.back -> {
                navController?.popBackStack()
            }
        }
        // Returns true for every item, including ones not handled above.
        return true
    }

    private fun openDreamsFragment() {
        // The passion answers are saved before leaving, so they are stored whenever Next moves on.
        questionAnswerListViewModel.save("passion")
        navigateToFragment(R.id.passion_fragment, R.id.passionFragment_to_dreamsFragment)
    }

    private fun openWebPage() {
        // Passes the title, page URL, video URL and image resource as extras for WebActivity to
        // display.
        val intent = Intent(requireActivity(), WebActivity::class.java)
        intent.putExtra("title", resources.getString(R.string.learn_more_title_realize_your_dreams))
        intent.putExtra("url", resources.getString(R.string.learn_more_url_realize_your_dreams))
        intent.putExtra("videoUrl", resources.getString(R.string.learn_more_video_url_realize_your_dreams))
        intent.putExtra("imageId", R.drawable.intro_realize_your_dreams)
        startActivity(intent)
    }
}
