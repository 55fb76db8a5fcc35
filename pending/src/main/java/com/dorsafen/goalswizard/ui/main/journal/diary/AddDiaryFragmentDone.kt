package com.dorsafen.goalswizard.ui.main.journal.diary

import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.text.SimpleDateFormat
import java.util.Locale

suspend fun AddDiaryFragment.done() {
    try {
        // While the stop control is visible a recording is still running, so saving is refused. OK
        // stops it, and the user must tap done again.
        if (binding.voiceRecord.actionRecordStop.isVisible) {
            AlertDialog.Builder(
                ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom)
            )
                .setTitle(getString(R.string.need_to_stop_recording))
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    recording(false, true)
                }
                .setCancelable(false)
                .create().show()
            return
        }
        // The analytics event fires only for a new entry, where diaryObjectId is 0.
        if (diaryObjectId == 0L) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetJournalDone)
        }
        diaryViewModel.diarySubject = binding.addDiaryTitleIv.text?.toString() ?: ""
        diaryViewModel.diaryBody = binding.addDiaryNoteIv.text?.toString() ?: ""
        // Fixed US month/day/year pattern, independent of the device locale.
        sdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        diaryViewModel.diaryDate = sdf?.format(cal.time) ?: return
        diaryViewModel.diaryTime = toStringFormat(cal.time, "h:mm a")
        if (diaryViewModel.isSaving) {
            removeNewDiary = false
        }
        // Save runs before leaving the screen. A WizardException keeps the user here with the form
        // intact, and tags are cleared only after a successful save.
        diaryViewModel.save()
        navController?.popBackStack()
        tagsViewModel.removeAllData()
    } catch (e: WizardException) {
        // An exception without a message shows no dialog.
        e.message?.let {
            showDialog(
                requireContext(),
                it
            )
        }
    }
}
