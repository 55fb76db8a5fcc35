package com.dorsafen.goalswizard.ui.main.journal.notes

import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.text.SimpleDateFormat
import java.util.Locale

internal suspend fun EditNoteFragment.doneSuspend() {
    // The view is already gone, nothing to save from.
    if (_binding == null || binding.voiceRecord.actionRecordStop == null) {
        return
    }

    try {
        // A running voice recording has to be stopped before the note can be saved.
        if (binding.voiceRecord.actionRecordStop.visibility == View.VISIBLE) {
            val builder: AlertDialog =
                AlertDialog.Builder(
                    ContextThemeWrapper(
                        requireContext(),
                        R.style.AlertDialogCustom)
                )
                    .setTitle(getString(R.string.need_to_stop_recording))
                    .setPositiveButton(getString(R.string.ok)) {
                            dialog, which ->
                        recording(false, true) }
                    .setCancelable(false)
                    .create()
            builder.show()
            // Saving stops here. The dialog's button only stops the recording.
            return
        }

        // The analytics event is sent only when noteObjectId is 0.
        if (noteObjectId == 0L) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetNoteDone)
        }

        if (!createNoteViewModel.isSaving() && !createNoteViewModel.noteCategory.value.isNullOrEmpty()) {
            createNoteViewModel.setNoteCategoryID()
        }

        if (createNoteViewModel.isSaving()) {
            removeNewNote = false
        }

        createNoteViewModel.setNoteTime(toStringFormat(cal.time, "h:mm a"))
        // Locale.US keeps the date digits and separators fixed on any device locale.
        sdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)

        // Navigation and tag clearing happen only when done returns an id. On null the fragment
        // stays open and the tags are kept.
        val noteId = createNoteViewModel.done(sdf?.format(cal.time) ?: return)

        if (noteId != null) {
            // An objId of 0 pops back to the journal destination. Otherwise only one screen is
            // popped.
            if (objId == 0L){
                navController?.popBackStack(R.id.navigation_journal, false)
            } else {
                navController?.popBackStack()
            }
            tagsViewModel.removeAllData()
        }
    } catch (e: WizardException) {
        val builder: AlertDialog =
            AlertDialog.Builder(
                ContextThemeWrapper(
                    requireContext(),
                    R.style.AlertDialogCustom)
            )
                .setMessage(getString(R.string.please_select_note_category_before_continuing))
                .setPositiveButton(getString(R.string.ok)) { dialog, which ->
                    goToCategoryPage() }
                .create()

        builder.show()
    }
}
