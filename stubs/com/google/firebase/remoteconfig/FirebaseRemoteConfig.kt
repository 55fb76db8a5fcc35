// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig), which is not served
// here. Nothing is fetched: the values are the defaults the app sets from its XML resource (setDefaultsAsync), and
// a key without a default reads as 0 / false / "", as in the real library.
package com.google.firebase.remoteconfig

import android.content.res.XmlResourceParser
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {

    private val defaults = mutableMapOf<String, String>()
    private var settings: FirebaseRemoteConfigSettings? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    /** Reads the `<entry><key/><value/></entry>` pairs of a defaults XML resource. */
    fun setDefaultsAsync(resourceId: Int) {
        val parser: XmlResourceParser = FirebaseApp.getInstance().applicationContext.resources.getXml(resourceId)
        var key: String? = null
        var tag: String? = null
        parser.use {
            while (it.next() != XmlPullParser.END_DOCUMENT) {
                when (it.eventType) {
                    XmlPullParser.START_TAG -> tag = it.name
                    XmlPullParser.END_TAG -> tag = null
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = it.text.trim()
                        "value" -> key?.let { k -> defaults[k] = it.text.trim() }
                    }
                }
            }
        }
    }

    /** No server here: there is never anything new to activate. */
    fun fetchAndActivate() {
    }

    fun activate() {
    }

    /** No server here: the listener is never called; the registration's remove does nothing. */
    fun addOnConfigUpdateListener(listener: ConfigUpdateListener): ConfigUpdateListenerRegistration =
        ConfigUpdateListenerRegistration { }

    fun getLong(key: String): Long = defaults[key]?.toLongOrNull() ?: 0L

    fun getBoolean(key: String): Boolean = defaults[key]?.toBoolean() ?: false

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {

    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200L

        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class ConfigUpdate

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)

    fun onError(error: FirebaseRemoteConfigException)
}

fun interface ConfigUpdateListenerRegistration {
    fun remove()
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
