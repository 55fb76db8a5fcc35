/*
 * Returns EditNoteFragment.defaultValue() on every call and needs no fragment instance.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

class EditNoteFragmentLambda13: () -> Any? {
    override fun invoke() = EditNoteFragment.defaultValue()
}
