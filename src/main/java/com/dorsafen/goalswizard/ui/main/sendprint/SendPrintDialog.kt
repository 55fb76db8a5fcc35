/*
 * Shows a centred dialog with three share choices and a cancel button. Each choice records its
 * type and passes the hosting activity, the constructor-supplied owner and that type to
 * SendPrintManager.share, then closes the dialog. The owner lives only in the constructor
 * argument, so share runs only while the instance built by the caller is alive. The view binding
 * exists only between onCreateView and onDestroyView. The companion offers a static checkType that
 * forwards straight to share, along with a storage permission list and request code.
 */
package com.dorsafen.goalswizard.ui.main.sendprint

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.dorsafen.goalswizard.databinding.DialogFragmentSendPrintBinding

class SendPrintDialog(private val owner: SocialShareInterface? = null) : DialogFragment() {

    companion object {

        const val STORAGE_PERMISSION_REQUEST_CODE = 99

        val permissions = arrayOf(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Lets a caller that already holds an activity and owner start a share directly, without
         * showing the dialog.
         */
        fun checkType(activity: Activity, owner: SocialShareInterface, type: SendPrintTypes) {
            SendPrintManager.share(activity, owner, type)
        }
    }

    private var _binding: DialogFragmentSendPrintBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    private var checkShareType: SendPrintTypes? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy the fragment manager recreates (rotation, process restore) has none of its
        // caller's data or listener, so it closes at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogFragmentSendPrintBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Centres the window, keeps the soft keyboard hidden and clears the window background, so
        // only the inflated layout is drawn.
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(ContextCompat.getColor(requireContext(), android.R.color.transparent))
        )

        init()
    }

    private fun init() {
        binding.sendPrintDialogTextOnly.setOnClickListener { checkType(SendPrintTypes.OnlyText) }
        binding.sendPrintDialogImageOnly.setOnClickListener { checkType(SendPrintTypes.OnlyImage) }
        binding.sendPrintDialogTextAndImage.setOnClickListener { checkType(SendPrintTypes.ImageAndText) }
        binding.sendPrintBtnCancel.setOnClickListener { dismiss() }
    }

    private fun checkType(type: SendPrintTypes) {
        checkShareType = type
        // With no owner the method returns here, before dismiss, so the dialog stays open.
        // checkShareType was assigned just above, so its elvis branch is not taken.
        SendPrintManager.share(requireActivity(), owner ?: return, checkShareType ?: return)
        dismiss()
    }

}
