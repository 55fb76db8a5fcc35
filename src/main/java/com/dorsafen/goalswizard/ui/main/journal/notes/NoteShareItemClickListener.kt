package com.dorsafen.goalswizard.ui.main.journal.notes

import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Note

/** The share dialog of the note NoteItemFragment shows: its edit button shares the note (Premium, checked by share). */
internal class NoteShareItemClickListener(private val fragment: NoteItemFragment) : ShareItemDialog.ShareItemClickListener {

    override fun edit(any: IShareObject) {
        if (any is Note) fragment.share(any)
    }
}
