package com.dorsafen.goalswizard.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentManager
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentPersonalGuidanceDialogBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.journal.lists.CloseMenuDialogListener
import com.dorsafen.goalswizard.ui.openURL

/**
 * Custom dialog fragment for displaying Personal Guidance dialog
 */
class PersonalGuidanceDialogFragment: BaseDialogFragment() {
    private var _binding: FragmentPersonalGuidanceDialogBinding? = null
    private val binding get() = _binding!!
    /**
     * While true, dismissDialog records a permanent decline. remindMeLaterLogic clears it first so
     * that path only records remind-later.
     */
    private var shouldDisabledPopup: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showCancelButton(true)
        // Inflated in onCreate and handed to the base class as its content view.
        _binding = FragmentPersonalGuidanceDialogBinding.inflate(LayoutInflater.from(requireActivity()))
        val contentView = binding.root
        super.setContentLayoutView(contentView)
    }

    /**
     * {@inheritDoc}
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * {@inheritDoc}
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {
            // 1-on-1 coaching session
            oneToOneSessionBtn.setOnClickListener {
                openURL(requireContext(), getString(R.string.one_on_one_coaching_session_url))

                // Opening a coaching link counts as remind-later, not decline.
                remindMeLaterLogic()
            }

            // Unlimited coaching plan
            unlimitedCoachingPlanBtn.setOnClickListener {
                openURL(requireContext(), getString(R.string.unlimited_coaching_session_url))

                remindMeLaterLogic()
            }

            // Remind me later
            remindLaterTv.setOnClickListener {
                remindMeLaterLogic()
            }

            // Decline offer and don't ask again
            declineOfferTv.setOnClickListener {
                // The flag is still true here, so this path stores the disabled preference.
                dismissDialog()
            }
        }

        // Closing through the base dialog's close action is treated as remind-later.
        closeDialogListener(object : CloseMenuDialogListener {
            override fun onClose() {
                remindMeLaterLogic()
            }
        })
    }

    /**
     * Click on Remind Me Later button
     * Do the corresponding logic for this action
     */
    fun remindMeLaterLogic() {
        // Must come before dismissDialog. Otherwise the disabled preference would also be written.
        shouldDisabledPopup = false

        // Set a value that a user has asked to remind him later
        PrefManager.setPersonalGuidanceRemindLater(isChecked = true)
        dismissDialog()
    }

    /**
     * Shows the dialog, re-enabling the "don't show again" behaviour on dismiss
     */
    fun showDialog(manager: FragmentManager, tag: String?) {
        // Reset on every show, because an earlier remind-later on this same instance left the flag
        // false.
        shouldDisabledPopup = true
        super.show(manager, tag)
    }

    /**
     * Dismiss the dialog
     */
    private fun dismissDialog() {
        if (shouldDisabledPopup) {
            // Set a value that user has declined the offer
            // So the popup doesn't show up anymore
            PrefManager.setPersonalGuidanceDisabled(isChecked = true)
        }
        dismiss()
    }

    companion object {
        @JvmStatic
        fun newInstance(): PersonalGuidanceDialogFragment {
            return PersonalGuidanceDialogFragment()
        }
    }
}
