/*
 * Activity holding the state of one Wi-Fi connect attempt: whether it is pending, its target SSID
 * and whether the network callback is registered. The callback binds the process to the network
 * once it is available and clears the attempt when it is unavailable. disconnectWifi unbinds and
 * unregisters that callback, or calls WifiManager.disconnect when none is registered, then clears
 * the attempt.
 */
package com.erc.fuel.erc_fuel

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.wifi.channel.WifiCallbackHandler

/**
 * The app's start. In the Flutter app the Dart side calls [wifiChannelHandler] over the Wi-Fi method channel.
 */
class MainActivity : Activity() {
    val TAG = "MainActivity"
    var isConnecting = false
    var targetSsid: String? = null
    var isCallbackRegistered = false
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val wifiChannelHandler = WifiCallbackHandler(0, this)

    val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.d(TAG, "WiFi network available: $network")
            connectivityManager().bindProcessToNetwork(network)
            isConnecting = false
        }

        override fun onUnavailable() {
            Log.e(TAG, "WiFi network unavailable: $targetSsid")
            isConnecting = false
            targetSsid = null
        }
    }

    private fun connectivityManager() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Returns true once the state is cleared, or false if a system call throws, in which case the
     * attempt state is left as it was.
     */
    fun disconnectWifi(): Boolean = try {
        if (isCallbackRegistered) {
            connectivityManager().bindProcessToNetwork(null)
            connectivityManager().unregisterNetworkCallback(networkCallback)
            isCallbackRegistered = false
        } else {
            (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).disconnect()
        }
        isConnecting = false
        targetSsid = null
        true
    } catch (e: Exception) {
        Log.e(TAG, "Error disconnecting WiFi: ${e.message}")
        false
    }
}
