/*
 * Hands each chosen File to the fragment's onFileSelected and returns whatever that call returns.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import com.dorsafen.goalswizard.wizard.database.models.File

class EditNoteFragmentLambda10(private val fragment: EditNoteFragment): (File) -> Any? {
    override fun invoke(p1: File) = fragment.onFileSelected(p1)
}
