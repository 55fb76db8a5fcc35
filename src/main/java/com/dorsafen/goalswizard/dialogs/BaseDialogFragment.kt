/*
 * Provides a title-less, non-cancelable dialog shell that holds a content view supplied by a
 * caller or subclass, plus an optional cancel button. setContentLayoutView and showCancelButton
 * must be called before the view is created, because onCreateView and onViewCreated each read
 * those fields only once. The cancel button notifies the registered CloseMenuDialogListener and
 * then dismisses. A flag set in show and cleared in onDestroy stops one instance from being shown
 * twice while it is alive.
 */
package com.dorsafen.goalswizard.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentBaseDialogBinding
import com.dorsafen.goalswizard.ui.main.coachmarks.utility.dpToPx
import com.dorsafen.goalswizard.ui.main.journal.lists.CloseMenuDialogListener

open class BaseDialogFragment : DialogFragment() {
    private var _binding: FragmentBaseDialogBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    private var isFragmentAdded = false
    private var closeDialogListener : CloseMenuDialogListener? = null
    private var showCancelButton = true
    private var contentLayoutView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBaseDialogBinding.inflate(inflater, container, false)
        val root: LinearLayout = binding.root
        // The supplied view is inserted first in the content container, ahead of anything the
        // layout already holds there. Its width is fixed at 300dp converted to pixels for the
        // device density, and its height wraps its content.
        contentLayoutView?.let {
            val width = requireContext().dpToPx(300).toInt()
            val params = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            binding.content.addView(it, 0, params)
        }
        // Back presses and outside touches do not close the dialog; only the cancel button or an
        // explicit dismiss does.
        this.isCancelable = false
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureWindow()
        binding.btnCancel.visibility = if (showCancelButton) View.VISIBLE else View.GONE
        binding.btnCancel.setOnClickListener {
            closeDialogListener?.onClose()
            dismiss()
        }
    }

    fun setContentLayoutView(view: View) {
        contentLayoutView = view
    }

    protected fun showCancelButton(show: Boolean) {
        showCancelButton = show
    }

    // Prevents the same instance from being shown more than once
    override fun show(manager: FragmentManager, tag: String?) {
        if (!isFragmentAdded) {
            isFragmentAdded = true
            super.show(manager, tag)
        }
    }

    private fun configureWindow() {
        dialog?.window?.let { window ->
            window.setBackgroundDrawableResource(R.drawable.transparent)
            window.setWindowAnimations(R.style.AppTheme_Animat)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag here means the same instance can be shown again only after it is fully
        // destroyed, not merely when its view is torn down.
        isFragmentAdded = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun closeDialogListener(closeListener: CloseMenuDialogListener) {
        this.closeDialogListener = closeListener
    }

    companion object {
        const val TAG = "BaseDialogFragment"

        @JvmStatic
        fun newInstance(): BaseDialogFragment = BaseDialogFragment()
    }
}
