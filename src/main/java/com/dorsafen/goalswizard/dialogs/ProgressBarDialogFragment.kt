package com.dorsafen.goalswizard.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dorsafen.goalswizard.R

/**
 * A spinning wheel over the screen while a network request runs; the screen dismisses it when the
 * request ends.
 */
class ProgressBarDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return FrameLayout(requireContext()).apply {
            addView(ProgressBar(requireContext()))
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
    }

    // A show while it is already added does nothing.
    override fun show(manager: FragmentManager, tag: String?) {
        if (!isAdded) super.show(manager, tag)
    }

    // A dismiss before it was shown (or after it was closed) does nothing.
    override fun dismiss() {
        if (isAdded) super.dismiss()
    }

    companion object {
        @JvmStatic
        fun newInstance(): ProgressBarDialogFragment = ProgressBarDialogFragment()
    }
}
