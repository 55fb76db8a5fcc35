/*
 * Screen for choosing a linked goal from an activity-scoped LinkedGoalViewModel, so the choice is
 * shared with other fragments of the same activity. A tapped id goes to the view model, and its
 * selectedGoalLiveData feeds back into the adapter to redraw the highlight. Goal list updates flow
 * the same way through dataSetLiveData.
 */
package com.dorsafen.goalswizard.ui.main.goals.linkedgoal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentLinkedGoalBinding
import com.dorsafen.goalswizard.ui.BaseFragment

class LinkedGoalFragment : BaseFragment(false) {
    private var _binding: FragmentLinkedGoalBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, and throws if read outside that window.
     */
    private val binding get() = _binding!!
    private val linkedGoalViewModel: LinkedGoalViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.select_linked_goal)
        _binding = FragmentLinkedGoalBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = LinkedGoalAdapter().also {
            // Relies on the adapter's getItemId returning each goal's objectId.
            it.setHasStableIds(true)
            binding.rvLinkedGoal.adapter = it
            it.setOnClickListener { id ->
                linkedGoalViewModel.setSelectedGoalId(id)
            }
        }
        // Observers use viewLifecycleOwner so they stop when the view is destroyed while the
        // fragment itself remains.
        linkedGoalViewModel.dataSetLiveData.observe(viewLifecycleOwner) { list ->
            adapter.setDataSet(list)
        }
        linkedGoalViewModel.selectedGoalLiveData.observe(viewLifecycleOwner) { goal ->
            adapter.setSelectedId(goal?.objectId ?: 0)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.tags, menu)
    }

    /**
     * Every menu item leaves the screen and is reported as handled. Only R.id.set calls save
     * first, so any other item returns without notifying the done listener.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.set -> {
                linkedGoalViewModel.save()
            }
        }
        navController?.popBackStack()
        return true
    }
}
