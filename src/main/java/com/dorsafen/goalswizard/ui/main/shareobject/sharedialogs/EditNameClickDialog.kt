/*
 * Shows a centered two-button menu for a collaborator, one button to add a name and one to delete
 * the collaborator. Each button calls the matching listener method and then dismisses the dialog,
 * so the listener runs while the dialog is still showing. The listener comes only through the
 * constructor, and the binding exists only while the view does.
 */
package com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.dorsafen.goalswizard.databinding.DialogSharingDashboardEditNameBinding

class EditNameClickDialog(private var clickListener: EditNameDialogClickListener? = null) : DialogFragment() {

    private var _binding: DialogSharingDashboardEditNameBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    interface EditNameDialogClickListener {
        fun addName()
        fun deleteCollaborator()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy the fragment manager recreates (rotation, process restore) has none of its
        // caller's data or listener, so it closes at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = DialogSharingDashboardEditNameBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view is not kept alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // With no listener, either button just closes the dialog.
        binding.actionAddName.setOnClickListener {
            clickListener?.addName()
            dismiss()
        }
        binding.actionDeleteCollaborator.setOnClickListener {
            clickListener?.deleteCollaborator()
            dismiss()
        }
    }
}
