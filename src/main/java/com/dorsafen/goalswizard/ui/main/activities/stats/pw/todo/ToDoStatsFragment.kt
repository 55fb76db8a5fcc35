package com.dorsafen.goalswizard.ui.main.activities.stats.pw.todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentToDoStatsBinding
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.ActivityStatsViewModel
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo.ToDoStateItemClickListener
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface

/**
 * A simple [Fragment] subclass.
 * Use the [ToDoStatsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ToDoStatsFragment : Fragment(), SocialShareInterface {

    private var _binding: FragmentToDoStatsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    private val activityStatsViewModel: ActivityStatsViewModel by activityViewModels()
    private val toDoStatsViewModel: ToDoStatsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentToDoStatsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references once the view is destroyed, while the fragment instance itself
        // may live on.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Connects the to-do view model to the activity view model's selection and task data
        // before its output is observed below. This runs on every view creation.
        toDoStatsViewModel.apply {
            addTypeSource(activityStatsViewModel.selectedDisplayOption)
            addTaskSource(activityStatsViewModel.taskLiveData)
        }

        binding.apply {
            nestedScroll.isNestedScrollingEnabled = false

            val decoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            rvTodoStats.addItemDecoration(decoration)

            val adapter = ToDoStatsAdapter(object : ToDoStateItemClickListener {
                override fun onClick(date: Long) {
                    // Only publishes the tapped date; opening the time log is left to observers of
                    // openTimeLogPage.
                    toDoStatsViewModel.openTimeLogPage.value = date
                }
            })
            rvTodoStats.adapter = adapter

            // Observation is tied to the view lifecycle, so it stops at onDestroyView. A null list
            // is passed on as an empty one, which gives zero rows.
            toDoStatsViewModel.dataSetLiveData.observe(viewLifecycleOwner, Observer {
                adapter.setDataSet(it ?: emptyList())
            })
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         */
        @JvmStatic
        fun newInstance() = ToDoStatsFragment()
    }

    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        // Returns the RecyclerView to the callback at once. It needs the view to exist, since
        // binding throws after onDestroyView.
        callback.onResult(binding.rvTodoStats)
    }

    override fun socialShareMessageSubject(): String {
        return getString(R.string.my_performance)
    }

    override fun socialShareMessageBody(isHTML: Boolean): String {
        // Returns an empty body whatever the value of isHTML.
        return ""
    }
}
