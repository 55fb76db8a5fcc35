package com.dorsafen.goalswizard.dialogs.standarddialog

import android.content.Context
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import com.dorsafen.goalswizard.R

/**
 * A utility class for showing different standard dialogs.
 */
class StandardDialogsUtils {
    companion object {
        /**
         * A function to show a dialog confirming the deletion of an item.
         * @param context The context to use.
         * @param type The type of item to be deleted, inserted into the message.
         * @param callBackListener The listener to use.
         */
        fun deleteMoveItem(
            context: Context,
            type: String,
            callBackListener: StandardDialogListener,
        ) {
            try {
                // type fills the placeholder in delete_item_message; if that string's placeholders
                // don't match, String.format throws and the catch below only logs it.
                val stringFormat =
                    String.format(context.getString(R.string.delete_item_message), type)
                AlertDialog.Builder(
                    ContextThemeWrapper(context, R.style.AlertDialogCustom)
                )
                    .setTitle(context.getString(R.string.delete_caps_lock_on))
                    .setMessage(stringFormat)
                    .setPositiveButton(context.getString(R.string.yes)) { dialog, _ ->
                        callBackListener.delete(true)
                        dialog.dismiss()
                    }
                    .setNegativeButton(context.getString(R.string.no)
                    ) { dialog, _ ->
                        callBackListener.delete(false)
                        dialog.dismiss()
                    }
                    .show()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
}
