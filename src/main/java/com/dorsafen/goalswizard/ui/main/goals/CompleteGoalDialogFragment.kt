/*
 * A dialog on BaseDialogFragment with its cancel button hidden, filled with the goal-completed
 * icon, title and message; the OK button dismisses it.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentCongratulationDialogBinding
import com.dorsafen.goalswizard.dialogs.BaseDialogFragment

/** The banner shown a few seconds after a goal is completed. */
class CompleteGoalDialogFragment : BaseDialogFragment() {
    /**
     * Set in onCreate and cleared in onDestroyView; reading binding outside that span throws.
     */
    private var _binding: FragmentCongratulationDialogBinding? = null
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showCancelButton(false)
        // Inflated in onCreate, before the fragment's view exists, and handed to the base class as
        // its content; onViewCreated fills it in.
        _binding = FragmentCongratulationDialogBinding.inflate(LayoutInflater.from(requireActivity()))
        setContentLayoutView(binding.root)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.ivIcon.setImageResource(R.drawable.ic_goal_flag)
        binding.tvTitle.setText(R.string.goal_completed_title)
        binding.tvContent.setText(R.string.goal_completed_message)
        binding.btnOk.setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no views after they are destroyed.
        _binding = null
    }

    companion object {
        fun newInstance(): CompleteGoalDialogFragment = CompleteGoalDialogFragment()
    }
}
