/*
 * Connectivity is checked before network work by asking ConnectivityManager whether the active
 * network reports the internet capability.
 */
package com.dorsafen.goalswizard.wizard

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Throws WizardException when the device has no internet connection. */
fun Context.checkInternetConnection() {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
    // With no active network the capabilities are null, and the != true test counts that as
    // offline.
    if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true) {
        throw WizardException(0, "No internet connection. Please check your connection and try again.")
    }
}
