/*
 * Keeps a friend list in step with SWFriend.live and lets the screen filter it, invite people and
 * claim a discount. The init block adds SWFriend.live as a source of dataSetLiveData, so each
 * change rebuilds the full copy and posts it, and search posts filtered views of that copy. Invite
 * and claim results reach the UI through toast, which is set directly, so those suspend functions
 * must resume on the main thread.
 */
package com.dorsafen.goalswizard.ui.main.more.gift

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.SWFriend

class FriendsGiftViewModel(val app: Application) :
    AndroidViewModel(app) {

    /**
     * Full, unfiltered friend list; search always filters this, so a later shorter query widens
     * the results again.
     */
    private val dataSet: MutableList<SWFriend> = mutableListOf()
    private val friendsLiveData: LiveData<List<SWFriend>> = SWFriend.live

    val toast: MutableLiveData<String> = MutableLiveData()
    val dataSetLiveData: MediatorLiveData<List<SWFriend>> = MediatorLiveData()

    init {
        dataSetLiveData.addSource(friendsLiveData) {
            buildData()
        }
    }

    private fun buildData() {
        // Nothing is posted until SWFriend.live holds a value.
        val newData = friendsLiveData.value ?: return

        dataSet.clear()
        dataSet.addAll(newData)
        dataSetLiveData.postValue(dataSet)
    }

    suspend fun invite(friend: SWFriend) {
        invite(friend.email)
    }

    fun search(text: String?) {
        val newData = dataSet.filter { it.email.contains(text!!) }
        dataSetLiveData.postValue(newData)
    }

    suspend fun invite(email: String) {
        val success = SWFriend.invite(email).await()

        if (success) {
            // Only add a pending friend if this email is not already listed
            val friend = friendsLiveData.value?.firstOrNull { it.email == email }
            if (friend == null) {
                SWFriend(
                    status = "Pending", email = email
                ).save()
            }
        } else {
            toast.value = app.getString(R.string.error_message_title_network_unavailable)
        }
    }

    suspend fun claimDiscount(email: String) {
        val success = SWFriend.claimDiscount(email).await()
        toast.value = if (success) {
            app.getString(R.string.claim_was_sent)
        } else {
            app.getString(R.string.error_message_title_network_unavailable)
        }
    }
}
