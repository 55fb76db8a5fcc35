package com.dorsafen.goalswizard.ui.main.habits

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.HabitExampleFragmentBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.utils.duplicateTask
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskType
import kotlinx.coroutines.launch

/**
 * The examples of one habit category (argument taskTypeObjectID, a task type id), or of the daily
 * rituals (Task.DAILY_RITUAL_TYPE_ID): the stored example tasks (isTemplate) of that type. A typed
 * name or a picked example gives a new, unsaved habit (type "Habit" in the category) or daily
 * ritual (with copies of the example's sub-routines), opened in the activity details.
 */
class HabitExampleFragment : BaseFragment(true) {
    private var _binding: HabitExampleFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!
    private val activityDetailsViewModel by activityViewModels<ActivityDetailsViewModel>()

    private var taskTypeObjectID = 0L
    private var examples: List<Task> = emptyList()

    private val isDailyRitual: Boolean
        get() = taskTypeObjectID == Task.DAILY_RITUAL_TYPE_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        taskTypeObjectID = arguments?.getLong("taskTypeObjectID") ?: 0L
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (isDailyRitual) setTitle(R.string.daily_ritual)
        return HabitExampleFragmentBinding.inflate(inflater, container, false).also {
            _binding = it
        }.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.etTitle.setHint(if (isDailyRitual) R.string.daily_ritual_examples_hint else R.string.habit_examples_hint)
        binding.addHabitPlusIv.setOnClickListener {
            navigate(newTask(binding.etTitle.text.toString()))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            if (!isDailyRitual) {
                setTitle(TaskType.findById(taskTypeObjectID).await()?.name)
            }
            val templates = Task.get().await().filter { it.isTemplate }
            // Sub-routines are found among the templates.
            templates.forEach { it.activitySubRoutines = templates }
            examples = templates.filter { it.habitTypeId == taskTypeObjectID && !it.isSubRoutine }
            val binding = _binding ?: return@launch
            if (isDailyRitual) {
                binding.rvExamples.adapter = DailyRitualExampleAdapter(examples).apply {
                    setOnItemClickListener(object : DailyRitualExampleAdapter.OnItemClickListener {
                        override fun onClick(position: Int) = pick(position)
                    })
                }
            } else {
                binding.rvExamples.adapter = HabitExampleAdapter(examples.map { it.name ?: "" }).apply {
                    setOnItemClickListener(object : HabitExampleAdapter.OnItemClickListener {
                        override fun onClick(position: Int) = pick(position)
                    })
                }
            }
        }
    }

    /** A new habit or daily ritual named [name], of this screen's type. */
    private fun newTask(name: String): Task = Task(isRecurring = true).apply {
        this.name = name
        habitTypeId = taskTypeObjectID
        if (!isDailyRitual) type = "Habit"
    }

    /** A copy of the example at [position], starting today; a ritual's sub-routines are copied with it. */
    private fun pick(position: Int) {
        val example = examples.getOrNull(position) ?: return
        val task = duplicateTask(example).apply {
            isRecurring = true
            habitTypeId = taskTypeObjectID
            if (!isDailyRitual) type = "Habit"
            date = null
            safeScheduleDate = null
        }
        navigate(task, example.subRoutines.map { duplicateTask(it) })
    }

    private fun navigate(task: Task, subRoutines: List<Task> = emptyList()) {
        activityDetailsViewModel.setTask(task)
        // setTask posts null first; a later post replaces it. The details screen links
        // these to the ritual when it saves it.
        if (subRoutines.isNotEmpty()) {
            activityDetailsViewModel.subRoutinesLiveData.postValue(subRoutines)
        }
        navigateToFragment(
            R.id.habit_example_fragment,
            R.id.habit_example_fragment_to_activityDetailsFragment
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_next, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> navController?.popBackStack()
            // Next does the same as the plus button.
            R.id.next -> navigate(newTask(binding.etTitle.text.toString()))
        }
        return true
    }
}
