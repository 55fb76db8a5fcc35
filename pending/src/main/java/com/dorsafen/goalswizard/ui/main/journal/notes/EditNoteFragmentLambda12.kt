/*
 * Runnable that, when run, only calls the fragment's onRunnable.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

class EditNoteFragmentLambda12(private val fragment: EditNoteFragment): Runnable {
    override fun run() {
        fragment.onRunnable()
    }
}
