// Stand-in for the Freshchat support SDK (com.freshchat.consumer.sdk), which is not served here. Its help articles
// and chat come from Freshchat's servers, so here they open nothing and say so in the log.
package com.freshchat.consumer.sdk

import android.content.Context
import android.util.Log

class Freshchat private constructor() {
    var config: FreshchatConfig? = null
        private set

    var user: FreshchatUser = FreshchatUser()
        private set

    fun init(config: FreshchatConfig) {
        this.config = config
    }

    fun setUser(user: FreshchatUser): Freshchat {
        this.user = user
        return this
    }

    companion object {
        private const val TAG = "Freshchat"
        private val instance = Freshchat()

        @JvmStatic
        fun getInstance(context: Context): Freshchat = instance

        @JvmStatic
        fun showFAQs(context: Context, faqOptions: FaqOptions) {
            Log.w(TAG, "FAQs are not available in this build")
        }

        @JvmStatic
        fun showConversations(context: Context) {
            Log.w(TAG, "Conversations are not available in this build")
        }
    }
}

class FreshchatUser {
    var firstName: String? = null
}

class FreshchatConfig(val appId: String, val appKey: String) {
    var cameraCaptureEnabled: Boolean = true
}

class FaqOptions {
    private var tags: List<String?> = emptyList()
    private var filteredViewTitle: String? = null
    private var filterType: FilterType? = null

    fun filterByTags(tags: List<String?>, title: String, type: FilterType): FaqOptions {
        this.tags = tags
        filteredViewTitle = title
        filterType = type
        return this
    }

    enum class FilterType {
        ARTICLE,
        CATEGORY
    }
}
