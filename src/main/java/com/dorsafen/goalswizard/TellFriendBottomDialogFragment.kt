/*
 * Shows a bottom sheet that lets the user recommend the app by email or SMS. Each click builds the
 * same kind of message: a flavor-specific string resource filled with a Play Store link made from
 * the running package name. For example, package "a.b" gives "…details?id=a.b". Email goes through
 * a chooser with a mailto intent, while SMS opens an sms: view intent directly.
 */
package com.dorsafen.goalswizard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorsafen.goalswizard.databinding.FragmentTellFriendBottomDialogBinding

class TellFriendBottomDialogFragment : BottomSheetDialogFragment() {

    private var _binding: FragmentTellFriendBottomDialogBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Outside that window it throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentTellFriendBottomDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.tvEmail.setOnClickListener {
            // ACTION_SENDTO with a mailto URI limits the choice to email apps. The empty address
            // leaves the recipient for the user to fill in.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)).apply {
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tell_a_friend_email_subject))

                // Any flavor other than SuccessWizard or ProductivityWizard falls through to the
                // Goals Wizard body.
                putExtra(
                    Intent.EXTRA_TEXT,
                    when (ApplicationUtil.getFlavor()) {
                        "SuccessWizard" ->
                            getString(
                                R.string.tell_a_friend_email_body_sw,
                                "http://play.google.com/store/apps/details?id=" + requireActivity().packageName,
                            )

                        "ProductivityWizard" ->
                            getString(
                                R.string.tell_a_friend_email_body_pw,
                                "http://play.google.com/store/apps/details?id=" + requireActivity().packageName,
                            )

                        else ->
                            getString(
                                R.string.tell_a_friend_email_body_gw,
                                "http://play.google.com/store/apps/details?id=" + requireActivity().packageName,
                            )
                    },
                )
            }

            startActivity(
                Intent.createChooser(
                    intent,
                    getString(R.string.send_email),
                ),
            )
        }

        binding.tvSMS.setOnClickListener {
            val smsIntent = Intent(Intent.ACTION_VIEW).apply {
                // An sms: URI without a number opens a messaging app with only the body prefilled,
                // taken from the "sms_body" extra.
                data = Uri.parse("sms:")
                putExtra(
                    "sms_body",
                    getString(
                        when (ApplicationUtil.getFlavor()) {
                            "SuccessWizard" -> R.string.tell_a_friend_email_body_sw
                            "ProductivityWizard" -> R.string.tell_a_friend_email_body_pw
                            else -> R.string.tell_a_friend_email_body_gw
                        },
                        "http://play.google.com/store/apps/details?id=" + requireActivity().packageName,
                    ),
                )
            }

            // Unlike the email path, this starts the SMS intent without a chooser.
            startActivity(smsIntent)
        }
    }

    companion object {

        const val TAG = "TellFriendBottomDialogFragment"

        /**
         * Returns a new sheet with no arguments set.
         */
        @JvmStatic
        fun newInstance() =
            TellFriendBottomDialogFragment()
    }
}
