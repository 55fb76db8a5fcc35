package com.dorsafen.goalswizard.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dorsafen.goalswizard.R

/**
 * The invitation to gift the app to a friend: Invite tells the callback, Cancel closes.
 */
class GetGiftDialogFragment : DialogFragment() {

    interface Callback {
        fun onInviteFriend()
    }

    private var callback: Callback? = null

    fun showDialog(fragmentManager: FragmentManager, tag: String?, callback: Callback) {
        this.callback = callback
        // An instance already on screen is not shown twice.
        if (isAdded) return
        show(fragmentManager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.my_gift_to_you)
            .setMessage(R.string.gift_a_friend_details)
            .setPositiveButton(R.string.invite) { _, _ -> callback?.onInviteFriend() }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        fun newInstance() = GetGiftDialogFragment()
    }
}
