// Stand-in for the Singular attribution SDK (com.singular.sdk), which is not served here. Events only go to the log;
// nothing leaves the device, and no link is ever resolved.
package com.singular.sdk

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject

object Singular {
    private const val TAG = "Singular"

    @JvmStatic
    fun init(context: Context, config: SingularConfig): Boolean {
        Log.d(TAG, "init ${config.apiKey}")
        return true
    }

    @JvmStatic
    fun event(name: String, vararg args: Any?): Boolean {
        Log.d(TAG, "event $name ${args.joinToString()}")
        return true
    }

    @JvmStatic
    fun eventJSON(name: String, args: JSONObject): Boolean {
        Log.d(TAG, "event $name $args")
        return true
    }
}

class SingularConfig(val apiKey: String, val secret: String) {
    private var linkHandler: SingularLinkHandler? = null

    fun withSingularLink(intent: Intent, handler: SingularLinkHandler): SingularConfig {
        linkHandler = handler
        return this
    }
}

fun interface SingularLinkHandler {
    fun onResolved(params: SingularLinkParams)
}

class SingularLinkParams(val deeplink: String?, val passthrough: String?, val isDeferred: Boolean)
