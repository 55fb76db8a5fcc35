package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.wizard.network.DailyTipsService
import com.dorsafen.goalswizard.wizard.network.result
import java.util.Date
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject

/**
 * Fetches the tip of the day from the server.
 */
class DailyTipsManager(private val dailyTipsService: DailyTipsService) {

    /**
     * The tip as (author, tip), or null when the server could not give one. With save, the tip is
     * also kept in PrefManager, dated today, for the rest of the day.
     */
    fun get(save: Boolean): Deferred<Pair<String, String>?> = GlobalScope.async(Dispatchers.IO) {
        try {
            val body = dailyTipsService.get(JSONObject().toString()).result()
            val tip = Pair(body["author"]?.asString.orEmpty(), body["tip"]?.asString.orEmpty())
            if (save) {
                PrefManager.dailyTipsDate = removeTime(Date())?.time ?: 0L
                PrefManager.dailyTipsAuthor = tip.first
                PrefManager.dailyTipsTip = tip.second
            }
            tip
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
