/*
 * Shows a centered dialog with a shared object's name, a list of its shared objects, and Edit and
 * Cancel buttons. The list is handed to SharedDialogAdapter for the recycler view. Edit passes the
 * same object back to the listener and closes the dialog, and Cancel only closes it. The object
 * and listener come only through the constructor.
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
import com.dorsafen.goalswizard.databinding.DialogShareItemBinding
import com.dorsafen.goalswizard.wizard.IShareObject

class ShareItemDialog(private var any: IShareObject? = null, private var shareItemDialogClickListener: ShareItemClickListener? = null) : DialogFragment() {

    interface ShareItemClickListener {
        fun edit(any: IShareObject)
    }

    private var _binding: DialogShareItemBinding? = null
    /**
     * Throws if read outside the time between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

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
        _binding = DialogShareItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // With no object, the label is set to null text.
        binding.labelCollaborator.text = any?.shareName()

        // With no object, the adapter gets an empty list, so the recycler view shows no rows.
        val itemDialogList = any?.sharedObjects() ?: mutableListOf()
        binding.shareItemRecyclerView.adapter = SharedDialogAdapter(itemDialogList)

        // Edit is hidden only when isOwner is false; any other result leaves it visible.
        binding.actionEdit.visibility = if (any?.isOwner == false) View.GONE else View.VISIBLE

        binding.actionEdit.setOnClickListener {
            // With no object, the lambda returns early, so the listener is not called and the
            // dialog stays open.
            shareItemDialogClickListener?.edit(any ?: return@setOnClickListener)
            dismiss()
        }

        binding.btnCancel.setOnClickListener { dismiss() }
    }
}
