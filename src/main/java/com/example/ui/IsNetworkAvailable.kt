/*
 * Reports whether the device's active network uses one of three transports.
 */
package com.example.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

// True when the active network is Wi-Fi, cellular or ethernet
fun isNetworkAvailable(context: Context): Boolean {
    // Any missing step (no service, no active network, no capabilities) returns false.
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    // Only the transport type is checked, not validated internet access; other transports count as
    // unavailable.
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
}
