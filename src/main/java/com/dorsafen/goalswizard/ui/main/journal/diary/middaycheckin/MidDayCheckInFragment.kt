/*
 * Shows the mid-day check-in as a swipeable list of question answers and routes taps to a question
 * details screen or the mood meter. The fragment-scoped view model supplies the list, hides and
 * unhides questions, feeds the display options dialog and is saved on each pause. Two
 * activity-scoped view models carry touch events in and the chosen answer out to the details
 * screen. View wiring happens in onViewCreated and the binding is cleared in onDestroyView, so
 * listeners may touch binding only while the view exists.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary.middaycheckin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.adapters.QuestionAnswersAdapter
import com.dorsafen.goalswizard.databinding.FragmentMidDayCheckInBinding
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.viewmodels.QuestionDetailsViewModel
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

class MidDayCheckInFragment : BaseFragment(
    false
) {
    override val screenEventName: String
    get() = "Mid_day_Check_in"

    private val viewModel: MidDayCheckInViewModel by viewModels()
    private val mainViewModel: MainViewModel by activityViewModels()
    private val questionDetailsViewModel: QuestionDetailsViewModel by activityViewModels()

    private var _binding: FragmentMidDayCheckInBinding? = null
    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    /**
     * Created once per fragment instance and reused across view recreations, so its click listener
     * and menu items are reassigned each time onViewCreated runs.
     */
    private val hideQuestionsDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Runs before any view exists, so initialization may not depend on binding.
        viewModel.initialize(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.mid_day_check_in)
        _binding = FragmentMidDayCheckInBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        CoachMarkController.addPage(requireActivity(), Page.PageNames.MidDayCheckInFragment)

        binding.dailyReflectionsRv.isNestedScrollingEnabled = false

        val adapter = QuestionAnswersAdapter()

        val context = requireContext()
        val swipeHelper =
            RecyclerViewSwipeMenu(
                context,
                binding.dailyReflectionsRv
            )
        // The same swipe menu object acts as the ItemTouchHelper callback and as the source of the
        // swipe menu clicks handled below.
        ItemTouchHelper(swipeHelper).attachToRecyclerView(binding.dailyReflectionsRv)

        // Only ACTION_DOWN events reach the swipe menu; null events and every other action are
        // ignored.
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner) { event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                swipeHelper.onActionDown(event)
            }
        }

        swipeHelper.setOnClickListener { item, position ->
            when (item.itemId) {
                R.id.hide_question -> {
                    // Position comes from the swipe menu's row; the whole list is refreshed
                    // because hiding changes which answers are shown.
                    viewModel.hide(position)
                    adapter.notifyDataSetChanged()
                }
            }
        }

        hideQuestionsDisplayOptionsDialogFragment.setOnClickListener { item ->
            when (item.id) {
                // Dialog item ids are Long, so the resource id is widened before comparing.
                R.id.display_options_mid_day_group_hide_default_questions.toLong() -> {
                    viewModel.unHideQuestion()
                }
            }
            // Every dialog click, including the hide-default one handled above, is also passed to
            // the menu manager.
            viewModel.menuManagerMidDay.itemClick(item)
        }

        viewModel.hideQuestionsDisplayOptionsLiveData.observe(viewLifecycleOwner) { data ->
            hideQuestionsDisplayOptionsDialogFragment.menuItemsLiveData.value = data
        }

        adapter.setCallback(object : QuestionAnswersAdapter.Callback {
            override fun onClick(questionAnswer: QuestionAnswer) {
                // postValue delivers later on the main thread, so the details screen may receive
                // the answer only after navigation starts.
                questionDetailsViewModel.questionAnswerLiveData.postValue(questionAnswer)
                navController?.navigate(R.id.midDayCheckInFragment_to_questionDetailsFragment)
                adapter.notifyDataSetChanged()
            }
        })

        binding.checkInAddQuestionBtn.setOnClickListener {
            navController?.navigate(R.id.midDayCheckInFragment_to_questionDetailsFragment)

            questionDetailsViewModel.questionAnswerLiveData.apply {
                // A new manual question with an empty second argument; set synchronously, after
                // the navigate call has been made.
                value = QuestionAnswer(
                    "midday_manual",
                    ""
                )
            }
        }

        binding.btnDisplayHiddenQuestion.setOnClickListener {
            // Clears the hide-default option first, then restores the hidden questions.
            viewModel.unSelectHideDefaultQuestions()
            viewModel.unHideQuestion()
        }

        // The emitted value is not read; each change re-asks the view model whether the button
        // should show, using GONE so it takes no space when hidden.
        viewModel.atListOneQuestionHidden.observe(viewLifecycleOwner) {
            if (viewModel.showDisplayHiddenQuestionButton()) {
                binding.btnDisplayHiddenQuestion.visibility = View.VISIBLE
            } else {
                binding.btnDisplayHiddenQuestion.visibility = View.GONE
            }
        }

        // Navigates with the direct action, while the menu's next item goes through
        // navigateToFragment with the current destination id.
        binding.checkInNextBtn.setOnClickListener {
            navController?.navigate(R.id.midDayCheckInFragment_to_moodMeterFragment)
        }

        binding.dailyReflectionsRv.layoutManager = LinearLayoutManager(context)

        binding.dailyReflectionsRv.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
        )
        binding.dailyReflectionsRv.adapter = adapter

        // Null lists are skipped, leaving the adapter's previous data on screen.
        viewModel.dataSource.observe(viewLifecycleOwner) { questionAnswers ->
            questionAnswers?.let {
                adapter.setData(questionAnswers)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Saving on every pause stores changes when leaving for the details or mood meter screens
        // as well as when the app goes to the background.
        viewModel.save()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.daily_reflections, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
            }
            R.id.display_options -> {
                // Uses the activity's fragment manager, so the dialog is not owned by this
                // fragment's child manager.
                hideQuestionsDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
            }
            R.id.next -> {
                navigateToFragment(
                    R.id.midDayCheckInFragment,
                    R.id.midDayCheckInFragment_to_moodMeterFragment
                )
            }
        }
        // Reports every item as handled, including ids not matched above.
        return true
    }

    override fun onDestroyView() {
        // The coach mark page is removed while the view still exists, mirroring its addition in
        // onViewCreated.
        CoachMarkController.removePage(Page.PageNames.MidDayCheckInFragment)
        _binding = null
        super.onDestroyView()
    }
}
