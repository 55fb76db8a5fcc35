package com.dorsafen.goalswizard.ui.main.journal.lists

/** Told when a dialog is closed through its close action. */
interface CloseMenuDialogListener {
    fun onClose()
}
