/*
 * Dialog click listener without state that passes only the dialog and the button index to
 * onIgnoreClick.
 */
package com.dorsafen.goalswizard.ui

import android.content.DialogInterface

class ExtensionsKtLambda9 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        onIgnoreClick(dialog, which)
    }
}
