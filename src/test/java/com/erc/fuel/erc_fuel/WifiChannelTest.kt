/*
 * Drives MainActivity's Wi-Fi channel under Robolectric, sending method calls to
 * wifiChannelHandler and checking the replies and the activity's connect state. Delayed checks
 * fire by idling the main looper, and SDK_INT is lowered to 28 for the legacy connect path and
 * restored after each test.
 */
package com.erc.fuel.erc_fuel

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.CHANGE_WIFI_STATE
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import messaging.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import results.MethodResult
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WifiChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Read before any test lowers it, so restoreSdk can put the runner's value back.
     */
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    /** Sends one call to the activity's channel handler and gives its reply. */
    private fun call(method: String, arguments: Any? = null): Any? {
        // Kept when no result method is called; errors reply with only their code, so tests
        // compare against code strings.
        var reply: Any? = "none"
        activity.wifiChannelHandler.onMethodCall(MethodCall(method, arguments), object : MethodResult {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = code }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    private fun connect(ssid: String = "Home", password: String = "secret123") =
        call("connectToWifi", mapOf("ssid" to ssid, "password" to password))

    private fun grant() = shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_WIFI_STATE, CHANGE_WIFI_STATE)

    /**
     * Runs main-looper tasks due within that time, which is how the delayed connect checks fire.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The SSID is set in quotes, as WifiInfo reports it, so the code under test has to strip them.
     */
    private fun joined(ssid: String) = shadowOf(wifiManager).setConnectionInfo(
        Shadow.newInstanceOf(WifiInfo::class.java).also { shadowOf(it).setSSID("\"$ssid\"") })

    @Test
    fun connectRequestsNetworkAndEndsWhenAvailable() {
        grant()
        assertEquals(true, connect())
        // At the runner's SDK level the connect goes through a network request: the callback is
        // registered and an attempt for Home is pending.
        assertTrue(activity.isConnecting && activity.isCallbackRegistered)
        assertEquals("Home", activity.targetSsid)
        assertTrue(activity.networkCallback in shadowOf(connectivity).networkCallbacks)
        val network = ShadowNetwork.newInstance(7)
        // Calling onAvailable directly plays the system's part: it must bind the process to that
        // network and end the attempt.
        activity.networkCallback.onAvailable(network)
        assertFalse(activity.isConnecting)
        assertEquals(network, connectivity.boundNetworkForProcess)
    }

    @Test
    fun pendingConnectTimesOutAfterThirtySeconds() {
        grant()
        connect()
        // Still pending at 29 s; the 30 s timeout then clears both isConnecting and targetSsid.
        advance(29)
        assertTrue(activity.isConnecting)
        advance(1)
        assertFalse(activity.isConnecting)
        assertNull(activity.targetSsid)
    }

    @Test
    fun legacyConnectSucceedsWhenTargetIsJoined() {
        // At SDK 28 the legacy path is taken and no network callback is registered.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        grant()
        assertEquals(true, connect())
        assertFalse(activity.isCallbackRegistered)
        joined("Home")
        // With Home joined, the check 5 s later sees the matching SSID and ends the attempt.
        advance(5)
        assertFalse(activity.isConnecting)
    }

    @Test
    fun legacyConnectFailsWhenWifiIsOffOrNetworkRejected() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        grant()
        wifiManager.isWifiEnabled = false
        // With Wi-Fi off, connect replies false and leaves no attempt pending.
        assertEquals(false, connect())
        assertFalse(activity.isConnecting)
        wifiManager.isWifiEnabled = true
        // A failed network add also replies false and clears the target SSID.
        shadowOf(wifiManager).setAddNetworkFailure()
        assertEquals(false, connect())
        assertFalse(activity.isConnecting)
        assertNull(activity.targetSsid)
    }

    @Test
    fun connectRefusals() {
        // A missing password is refused before permissions matter, since none are granted yet.
        assertEquals("INVALID_ARGUMENTS", call("connectToWifi", mapOf("ssid" to "Home")))
        assertEquals("PERMISSION_DENIED", connect())
        assertFalse(activity.isConnecting)
        grant()
        connect()
        // A second connect while one is pending is refused and keeps the first target.
        assertEquals("CONNECTION_IN_PROGRESS", connect("Other"))
        assertEquals("Home", activity.targetSsid)
    }

    @Test
    fun rejectedPassphraseClearsTheAttempt() {
        grant()
        // The passphrase has a non-ASCII letter; the expected outcome is a false reply and a
        // cleared attempt.
        assertEquals(false, connect(password = "pässwort1"))
        assertFalse(activity.isConnecting)
        assertNull(activity.targetSsid)
    }

    @Test
    fun disconnectUnregistersTheCallback() {
        grant()
        connect()
        // After a callback-path connect, disconnect must unregister the callback and unbind the
        // process.
        assertEquals(true, call("disconnectWifi"))
        assertFalse(activity.isCallbackRegistered || activity.isConnecting)
        assertFalse(activity.networkCallback in shadowOf(connectivity).networkCallbacks)
        assertNull(connectivity.boundNetworkForProcess)
    }

    @Test
    fun currentSsidStateAndUnknownMethods() {
        joined("Home")
        // Works before any permission is granted and returns the SSID without quotes.
        assertEquals("Home", call("getCurrentSSID"))
        grant()
        connect("Cafe")
        // currentSSID reports the pending attempt's target, Cafe, not the joined network Home.
        assertEquals(
            mapOf("isEnabled" to true, "wifiState" to WifiManager.WIFI_STATE_ENABLED, "isConnecting" to true,
                "currentSSID" to "Cafe", "isCallbackRegistered" to true),
            call("getWifiState"))
        // An unknown method replies notImplemented.
        assertEquals("notImplemented", call("scan"))
    }
}
