package com.dorsafen.goalswizard.ui.main.journal.lists

/**
 * Told when the user closes a dialog with its cancel button.
 */
interface CloseMenuDialogListener {
    fun onClose()
}
