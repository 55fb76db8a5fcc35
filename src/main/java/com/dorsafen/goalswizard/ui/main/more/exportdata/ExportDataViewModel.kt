/*
 * Builds the list of data sections that can be exported and sends an export request for the
 * selected ones. The app flavor chooses the list when the object is created. Each entry is a
 * triple of shown label, comma-separated section keys and a selected flag. The list is mutable so
 * a screen can replace entries as the user toggles them, as ExportDataOptionsAdapter does by
 * position. export() requests the data in the chosen format for the current account, and
 * exportDialogCoroutine waits for it before reading exportFailed.
 */
package com.dorsafen.goalswizard.ui.main.more.exportdata

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.exportData

class ExportDataViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Read once at construction; it is null when there is no current account.
     */
    val email: String? = Account.currentAccount()?.email
    /**
     * Every entry starts with its flag set to true, so by default all sections are exported.
     */
    val dataSet: MutableList<Triple<String, String, Boolean>> = mutableListOf()
    /**
     * The format passed to exportData; expected to be one of the companion constants, with PDF as
     * the default.
     */
    var export: String = EXPORT_PDF
    /**
     * Cleared at the start of every export and set only in the catch block, so it holds the
     * outcome of the latest run.
     */
    private var exportFailed = false

    init {
        // Any flavor name other than the two matched here gets the third list; the order of adds
        // is the order in which entries are shown.
        when (ApplicationUtil.getFlavor()) {
            "SuccessWizard" -> initSWList()
            "ProductivityWizard" -> initPWList()
            else -> initGWList()
        }
    }

    private fun initSWList() {
        dataSet.add(
            Triple(
                "Reality Check",
                "reality-check,life-chart",
                true
            )
        )
        dataSet.add(Triple("Life Vision", "life-vision", true))
        dataSet.add(
            Triple(
                "My Goals",
                "long-term-goals,mid-term-goals,short-term-goals",
                true
            )
        )
        dataSet.add(
            Triple(
                "Action Plan",
                "active-tasks,onhold-tasks",
                true
            )
        )
        dataSet.add(
            Triple(
                "Completed Goals and Tasks",
                "completed-goals,completed-tasks",
                true
            )
        )
        dataSet.add(
            Triple(
                "My Routines and Habits",
                "weekly-rituals,habits",
                true
            )
        )
        dataSet.add(Triple("Today Target's", "todays-targets", true))
        dataSet.add(
            Triple(
                "My Notes",
                "notes,ideas,questions,concerns",
                true
            )
        )
        dataSet.add(Triple("My Journal", "journal", true))
    }

    private fun initPWList() {
        dataSet.add(
            Triple(
                "My Goals",
                "long-term-goals,mid-term-goals,short-term-goals",
                true
            )
        )
        dataSet.add(
            Triple(
                "Action Plan",
                "active-tasks,onhold-tasks",
                true
            )
        )
        dataSet.add(
            Triple(
                "Completed Goals and Tasks",
                "completed-goals,completed-tasks",
                true
            )
        )
        // Unlike the first list's routines entry, this one carries only the weekly-rituals key and
        // no habits key.
        dataSet.add(Triple("My Routines", "weekly-rituals", true))
        dataSet.add(Triple("Today Target's", "todays-targets", true))
        dataSet.add(
            Triple(
                "My Notes",
                "notes,ideas,questions,concerns",
                true
            )
        )
        dataSet.add(Triple("My Journal", "journal", true))
    }

    private fun initGWList() {
        dataSet.add(
            Triple(
                "Reality Check",
                "reality-check,life-chart",
                true
            )
        )
        dataSet.add(
            Triple(
                "My Goals",
                "long-term-goals,mid-term-goals,short-term-goals",
                true
            )
        )
        dataSet.add(
            Triple(
                "Action Plan",
                "active-tasks,onhold-tasks",
                true
            )
        )
        dataSet.add(
            Triple(
                "Completed Goals and Tasks",
                "completed-goals,completed-tasks",
                true
            )
        )
        // Same key as the second list's routines entry, shown under a different label.
        dataSet.add(Triple("Weekly Rituals", "weekly-rituals", true))
        dataSet.add(Triple("Today Target's", "todays-targets", true))
        dataSet.add(
            Triple(
                "My Notes",
                "notes,ideas,questions,concerns",
                true
            )
        )
        dataSet.add(Triple("My Journal", "journal", true))
    }

    suspend fun export() {
        // Gather the selected parameters to export.
        val subList = dataSet.filter { it.third }
        // joinToString uses ", " by default, so with only Life Vision and My Journal selected it
        // gives "life-vision, journal", which becomes "life-vision,journal" once spaces are
        // removed.
        val parameters = subList.map { it.second }.joinToString { it }
            .replace(" ", "")

        // Request an export of the account's data.
        exportFailed = false
        try {
            // With no current account, nothing is requested. Failures are printed and recorded in
            // exportFailed; this call does not throw them.
            Account.currentAccount()?.exportData(export, parameters)?.await()
        } catch (e: Exception) {
            // Set before the trace is printed so the caller sees the failure even though the
            // exception is swallowed.
            exportFailed = true
            e.printStackTrace()
        }
    }

    /** Runs the export, then, if it did not fail, the screen shows that it is on its way (if the screen is still there). */
    suspend fun exportDialogCoroutine(fragment: ExportDataFragment) {
        // This suspends until the request's await returns or fails, so the flag read next belongs
        // to this run.
        export()
        // When the export fails, nothing is shown from here.
        if (!exportFailed) fragment.showCompleteDialog()
    }

    companion object {
        /**
         * These are the request values stored in export, not file names.
         */
        const val EXPORT_EXCEL = "export-excel"
        const val EXPORT_PDF = "export-pdf"
    }
}
