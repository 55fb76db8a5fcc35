/*
 * Reports whether the device has a network link, using the system connectivity service reached
 * through Wizard.instance.context. On Android 6.0 (API 23) and later it reads the capabilities of
 * the active network and accepts only cellular, Wi-Fi or Ethernet transports. Earlier versions
 * fall back to the deprecated connected flag of the active NetworkInfo. Nothing is cached, so each
 * call reflects the current state.
 */
package com.dorsafen.goalswizard.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.dorsafen.goalswizard.wizard.Wizard

class InternetUtils {

    companion object {
        /**
         * This is looked up afresh on each read. A null result makes both branches below report
         * false.
         */
        private val connectivityManager: ConnectivityManager?
            get() = Wizard.instance.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        @Suppress("DEPRECATION")
        fun internetOnAvailable(): Boolean {
            val result: Boolean
            result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities = connectivityManager?.getNetworkCapabilities(
                    connectivityManager?.activeNetwork
                )
                if (networkCapabilities != null) {
                    when {
                        networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR
                        ) -> true

                        networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI
                        ) -> true

                        networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_ETHERNET
                        ) -> true

                        else -> false
                    }
                } else {
                    false
                }
            } else {
                connectivityManager?.activeNetworkInfo != null && connectivityManager?.activeNetworkInfo?.isConnected == true
            }
            return result
        }
    }
}
