package com.dorsafen.goalswizard.ui.main.utils

import android.content.Context
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account

/**
 * Counts how often a Free user opens the journal and the stats pages, and tells when the upgrade
 * page is due: at every OPENS_PER_OFFER-th open. Paid plans are never sent there.
 */
object OpenUpdatePageUtils {
    private const val OPENS_PER_OFFER = 5

    fun checkJournalPageOpenCount(): Boolean = countOpen("journal_page_open_count")

    fun checkStatsPageOpenCount(): Boolean = countOpen("stats_page_open_count")

    private fun countOpen(key: String): Boolean {
        val plan = DAL.instance.accountManager.authorizedPlan
        if (plan != Account.Plan.Free) return false
        val preferences = ApplicationUtil.appContext
            ?.getSharedPreferences("open_update_page", Context.MODE_PRIVATE) ?: return false
        val count = preferences.getInt(key, 0) + 1
        preferences.edit().putInt(key, count).apply()
        return count % OPENS_PER_OFFER == 0
    }
}
