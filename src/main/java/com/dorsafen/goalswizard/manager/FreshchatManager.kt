package com.dorsafen.goalswizard.manager

import android.content.Context
import com.freshchat.consumer.sdk.Freshchat

/**
 * The user the support chat knows (More > User guides, Online support). The caller sets [context] before each use.
 */
class FreshchatManager private constructor() {
    var context: Context? = null

    /** Whether the chat has a name for the user yet; without one, More asks for it first. */
    fun hasUsername(): Boolean {
        val context = context ?: return false
        return !Freshchat.getInstance(context).user.firstName.isNullOrBlank()
    }

    /** Registers the user with the chat, under [username] when one is given. */
    fun register(username: String? = null) {
        val context = context ?: return
        val freshchat = Freshchat.getInstance(context)
        val user = freshchat.user
        if (username != null) user.firstName = username
        freshchat.setUser(user)
    }

    companion object {
        val instance = FreshchatManager()
    }
}
