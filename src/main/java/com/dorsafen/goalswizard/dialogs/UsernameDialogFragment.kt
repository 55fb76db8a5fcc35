/*
 * Builds an alert dialog that asks for a user name and reports the result through an optional
 * Callback. The add button passes the entered text to onChange, or passes null when the text is
 * blank. The cancel button calls onCancel. If no callback is set, either button only closes the
 * dialog.
 */
package com.dorsafen.goalswizard.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dorsafen.goalswizard.R

class UsernameDialogFragment : DialogFragment() {
    var callback: Callback? = null
    interface Callback {
        fun onChange(username: String?)
        fun onCancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(ContextThemeWrapper(requireContext(),
            R.style.AlertDialogCustom))
        // Inflated without a parent; the same root is searched for the EditText when the add
        // button is pressed.
        val root: View? =
            activity?.layoutInflater?.inflate(R.layout.dialog_username, null)
        builder.apply {
            setView(root)
                .setTitle(getString(R.string.online_chat))
                .setMessage(getString(R.string.please_input_your_name))
                .setPositiveButton(getString(R.string.add)) { dialog: DialogInterface?, which: Int ->
                    val username =
                        root?.findViewById<EditText>(R.id.etUsername)?.text.toString()
                    // isBlank treats empty and whitespace-only input alike, so "   " is reported
                    // as null rather than as a name.
                    if (username.isBlank()) {
                        callback?.onChange(null)
                    } else {
                        callback?.onChange(username)
                    }
                }
                .setNegativeButton(getString(R.string.cancel)) {
                        dialog: DialogInterface?, which: Int ->
                    callback?.onCancel()
                }
        }
        return builder.create()
    }

    /**
     * Does nothing if this fragment is already added, so a second call while the dialog is showing
     * does not add it again.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (!this.isAdded)
            super.show(manager, tag)
    }
}
