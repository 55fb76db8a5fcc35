/*
 * Dialog click listener that hands the held callback, the possibly null dialog and the button
 * index to onPositiveClick.
 */
package com.dorsafen.goalswizard.ui

import android.content.DialogInterface

class ExtensionsKtLambda4(
    val function: Function1<DialogInterface, Unit>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        onPositiveClick(function, dialog, which)
    }
}
