package com.dorsafen.goalswizard.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorsafen.goalswizard.databinding.FragmentQuizStartBinding
import com.dorsafen.goalswizard.ui.BaseFragment

/**
 * Where the GoalsWizard onboarding lands after the intro page (from the walkthrough or sign-up). The graph gives it
 * no way on, so Start ends the onboarding on its final tab.
 */
class QuizStartFragment : BaseFragment(false) {
    private var _binding: FragmentQuizStartBinding? = null
    private val binding get() = _binding!!

    override val screenEventName: String = "Quiz_Start"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentQuizStartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.quizStartBtn.setOnClickListener {
            val destination = onBoardingViewModel.finalDestinationId
            onBoardingViewModel.finishOnboardingProcess()
            getMainActivity()?.binding?.navView?.selectedItemId = destination
        }
    }
}
