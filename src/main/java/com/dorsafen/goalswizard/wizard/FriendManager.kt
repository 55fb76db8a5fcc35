package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.database.FriendDao
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.SWFriend
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.network.FriendService
import com.dorsafen.goalswizard.wizard.network.result
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject

/**
 * The friends the account invited. They are kept locally only; the invitations go to the server.
 */
class FriendManager(friendDao: FriendDao, private val friendService: FriendService) : ObjectController<SWFriend>(friendDao) {

    /** True when the server took the invitation. */
    fun invite(email: String): Deferred<Boolean> = GlobalScope.async(Dispatchers.IO) {
        try {
            friendService.invite(request(email)).result()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /** True when the server took the claim. */
    fun claimDiscount(email: String): Deferred<Boolean> = GlobalScope.async(Dispatchers.IO) {
        try {
            friendService.claimDiscount(request(email)).result()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun request(email: String) =
        JSONObject().put("token", Account.currentAccount()?.sessionToken).put("email", email).toString()
}
