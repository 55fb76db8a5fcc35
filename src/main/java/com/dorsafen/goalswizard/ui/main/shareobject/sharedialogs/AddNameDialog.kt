/*
 * Shows a centered dialog with a collaborator's email and an editable name field prefilled from
 * their first and second names. Pressing Add passes the trimmed field text to the listener and
 * closes the dialog, and Cancel only closes it. The collaborator and listener come only through
 * the constructor, and the view binding exists only between onCreateView and onDestroyView.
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
import com.dorsafen.goalswizard.databinding.DialogAddNameBinding
import com.dorsafen.goalswizard.wizard.database.models.Collaborator

class AddNameDialog(private var collaborator: Collaborator? = null, private var clickListener: AddNameDialogClickListener? = null) : DialogFragment() {

    private var _binding: DialogAddNameBinding? = null
    /**
     * Throws if read outside the view's lifetime, so it may only be used from onCreateView through
     * onDestroyView.
     */
    private val binding get() = _binding!!

    interface AddNameDialogClickListener {
        fun onClickOk(name : String)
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
        _binding = DialogAddNameBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no reference to the destroyed view.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        binding.labelEmail.text = collaborator?.email ?: ""

        val first = collaborator?.firstName
        val second = collaborator?.secondName
        // Joins the two names with a space, or uses whichever one is present: "Ann"/"Lee" gives
        // "Ann Lee", null/"Lee" gives "Lee", "Ann"/"" gives "Ann", and both empty gives "".
        val fullName = if (first.isNullOrEmpty() && second.isNullOrEmpty()) "" else if(!second.isNullOrEmpty()) (if (first.isNullOrEmpty()) second else "$first $second") else first

        binding.actionAddName.setText(fullName)

        binding.actionCancel.setOnClickListener {
            dismiss()
        }

        binding.actionAdd.setOnClickListener {
            // Blank input still reaches the listener as "", and the dialog closes even when there
            // is no listener.
            clickListener?.onClickOk(binding.actionAddName.text.toString().trim())
            dismiss()
        }
    }
}
