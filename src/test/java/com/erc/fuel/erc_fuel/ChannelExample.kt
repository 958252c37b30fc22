package com.erc.fuel.erc_fuel

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.CHANGE_WIFI_STATE
import messaging.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import results.MethodResult

/**
 * Starts the app as Android would and plays the Dart side of the Flutter app (a stand-in: the engine is a host
 * that can't be had here): `mvn test -Dtest=ChannelExample -Dssid=Home -Dpassword=secret123`.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_WIFI_STATE, CHANGE_WIFI_STATE)
        val connect = mapOf("ssid" to System.getProperty("ssid"), "password" to System.getProperty("password"))
        for ((method, arguments) in listOf("connectToWifi" to connect, "getWifiState" to null, "getCurrentSSID" to null, "disconnectWifi" to null)) {
            activity.wifiChannelHandler.onMethodCall(MethodCall(method, arguments), object : MethodResult {
                override fun success(result: Any?) = println("$method -> $result")
                override fun error(code: String, message: String?, details: Any?) = println("$method -> error $code: $message")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }
    }
}
