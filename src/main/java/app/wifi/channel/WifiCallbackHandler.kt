/*
 * Dispatches callbacks by the constructor's `type` code onto a `target` object, whose type each
 * body assumes by casting it; a wrong pairing fails with ClassCastException. Most bodies serve
 * camera capture: they hand completers to futures and sessions, drain or discard images, rotate
 * output edges, close resources, and set the request kept in `RequestTracker.instance`. The
 * method-channel handler serves Wi-Fi calls on a `MainActivity`, reading and writing its
 * `isConnecting`, `targetSsid` and `isCallbackRegistered` fields. A connect request passes
 * argument, in-progress and permission checks, marks the activity as connecting, then
 * `startConnection` submits the request by the API-level path. Every failure along the way clears
 * the connecting state again.
 */
package app.wifi.channel

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log

import androidx.camera.core.impl.ImageReaderProxy

import callbacks.FailureSink
import callbacks.ResponseHandler
import callbacks.ResultSink
import callbacks.ValueSink

import capture.CameraRotation
import capture.CaptureException
import capture.CaptureResource
import capture.ImageReaderWrapper
import capture.ProcessingRequest

import com.erc.fuel.erc_fuel.MainActivity

import concurrent.ObservableFuture

import functional.StateFunction

import futures.Completer
import futures.CompleterResolver

import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.ReplyCallback

import org.json.JSONException
import org.json.JSONObject

import processing.ActionRunnable
import processing.OutputConfig
import processing.OutputEdge
import processing.OutputSurface
import processing.SettableResult
import processing.TaskRunnable

import requests.RepeatingRequestWaiter

import resources.ResourceHandle

import results.MethodResult

import session.SessionController
import session.ZslController

import state.StateHolder

import tasks.CompleteListener
import tasks.FailureListener
import tasks.SuccessListener
import tasks.Task

import tracking.RequestTracker

import util.CameraLogger
import util.ExecutorProvider
import util.PermissionChecker
import util.StateNotifier
import util.ThreadChecks

/**
 * Shared callback object; [type] selects which body runs and [target] is the object it acts on.
 */
class WifiCallbackHandler(@JvmField val type: Int, @JvmField val target: Any) :
    CompleterResolver, StateFunction, FutureFunction, MethodCallHandler, CompleteListener,
    SuccessListener, FailureListener, ReplyCallback, ImageReaderProxy.OnImageAvailableListener {
    /**
     * Gives the completer to the object chosen by `type` and returns a label string describing it;
     * codes 0, 1, 2 and 15 have their own branches, and every other code treats `target` as a
     * `RepeatingRequestWaiter`.
     */
    override fun attachCompleter(completer: Completer): Any {
        when (type) {
            0 -> {
                val future = target as ObservableFuture
                FutureChains.propagate(false, future, completer, ExecutorProvider.direct())
                return "nonCancellationPropagating[$future]"
            }
            1 -> {
                (target as SettableResult).completer = completer
                return "SettableFuture hashCode: " + target.hashCode()
            }
            2 -> {
                (target as OutputSurface).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
            15 -> {
                target as SessionController
                // The completer is not resolved here; it travels inside a TaskRunnable that runs
                // on the controller's own executor rather than on the calling thread.
                target.executor.execute(TaskRunnable(13, target, completer))
                return "updateSessionConfigAsync"
            }
            else -> {
                (target as RepeatingRequestWaiter).completer = completer
                return "WaitForRepeatingRequestStart[$target]"
            }
        }
    }

    /**
     * Type 18 queues the newest image, type 21 counts and processes it, and every other type
     * treats any arrival as unexpected.
     */
    override fun onImageAvailable(imageReader: ImageReaderProxy) {
        when (type) {
            18 -> {
                (target as ZslController).apply {
                    try {
                        // acquireLatestImage can return null, which is skipped, or throw
                        // IllegalStateException, which is only logged, so that image is lost.
                        val image = imageReader.acquireLatestImage()
                        if (image != null) {
                            imageBuffer.enqueue(image)
                        }
                    } catch (e: IllegalStateException) {
                        CameraLogger.error("ZslControlImpl", "Failed to acquire latest image IllegalStateException = ${e.message}")
                    }
                }
            }
            21 -> {
                (target as ImageReaderWrapper).apply {
                    synchronized(lock) {
                        // The counter changes only while `lock` is held, so it stays consistent
                        // with other code that synchronizes on the same monitor.
                        pendingImageCount++
                    }
                    processImages(imageReader)
                }
            }
            else -> {
                // A non-null image is closed to release its buffer. A null image or an exception
                // instead fails the tracked request's future with CaptureException. The `?.` chain
                // does nothing when no request or future is tracked.
                try {
                    val image = imageReader.acquireLatestImage()
                    if (image != null) {
                        ThreadChecks.check()
                        CameraLogger.debug(
                            "CaptureNode",
                            "Discarding ImageProxy which was inadvertently acquired: $image"
                        )
                        image.close()
                    } else {
                        val error = CaptureException("Failed to acquire latest image", null)
                        ThreadChecks.check()
                        RequestTracker.instance.request?.future?.completeExceptionally(error)
                    }
                } catch (e: IllegalStateException) {
                    val error = CaptureException("Failed to acquire latest image", e)
                    ThreadChecks.check()
                    RequestTracker.instance.request?.future?.completeExceptionally(error)
                }
            }
        }
    }

    /**
     * Ignores `input` and returns the future already held by the target request.
     */
    override fun apply(input: Any?): ObservableFuture {
        return (target as ProcessingRequest).future
    }

    /**
     * Rotation for each edge is the target rotation minus the config's own offset, sign-flipped
     * when mirrored, then wrapped into 0..359. Example: 90 against a 270 offset gives -180, and
     * (-180 % 360 + 360) % 360 = 180. Mirrored with a 0 offset, 90 becomes -90, which wraps to
     * 270.
     */
    fun applyRotation(rotation: CameraRotation) {
        (target as Map<OutputConfig, OutputEdge>).forEach { (config, edge) ->
            var rotationDegrees = rotation.degrees - config.rotationDegrees
            if (config.mirrored) {
                rotationDegrees = -rotationDegrees
            }
            // Normalized into 0..359
            edge.updateRotation((rotationDegrees % 360 + 360) % 360, -1)
        }
    }

    /**
     * localizedMessage can be null, so toString is the fallback text.
     */
    override fun onFailure(e: Exception) {
        (target as FailureSink).fail(e.localizedMessage ?: e.toString())
    }

    /**
     * The reply counts as unhandled unless a JSON object carries a readable `handled` boolean. A
     * null message or a JSONException leaves it false.
     */
    override fun onHandledReply(jsonMessage: Any?) {
        var handled = false
        if (jsonMessage != null) {
            try {
                handled = (jsonMessage as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as WifiCallbackHandler).target as ResponseHandler).onResponse(handled)
    }

    /**
     * Type 9 delivers the value to a ValueSink, and any other type completes a ResultSink with it.
     */
    override fun onSuccess(value: Any?) {
        when (type) {
            9 -> {
                (target as ValueSink).deliver(value)
            }
            else -> {
                (target as ResultSink).complete(value)
            }
        }
    }

    /**
     * Routes by method name. Each branch answers `result` exactly once, and unknown names get
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (call.method) {
            "connectToWifi" -> {
                val ssid: String? = call.argument("ssid")
                val password: String? = call.argument("password")
                // Only null is rejected here; empty strings pass on to the connection attempt.
                if (ssid != null && password != null) {
                    (target as MainActivity).let { activity ->
                        if (activity.isConnecting) {
                            result.error("CONNECTION_IN_PROGRESS", "WiFi connection already in progress", null)
                            return
                        }
                        val hasLocationPermission = PermissionChecker.check(
                            activity,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                        val hasWifiStatePermission = PermissionChecker.check(
                            activity,
                            android.Manifest.permission.ACCESS_WIFI_STATE
                        ) == PackageManager.PERMISSION_GRANTED
                        val hasChangeWifiPermission = PermissionChecker.check(
                            activity,
                            android.Manifest.permission.CHANGE_WIFI_STATE
                        ) == PackageManager.PERMISSION_GRANTED
                        // All three permissions are required; lacking any one replies
                        // PERMISSION_DENIED without touching activity state.
                        if (hasLocationPermission && hasWifiStatePermission && hasChangeWifiPermission) {
                            val TAG = activity.TAG
                            // The flag and SSID are set before startConnection so overlapping
                            // calls see the attempt. Any exception clears both and replies false
                            // rather than an error.
                            val success = try {
                                if (activity.isConnecting) {
                                    Log.w(TAG, "Connection already in progress, ignoring new request")
                                    false
                                } else {
                                    activity.isConnecting = true
                                    activity.targetSsid = ssid
                                    startConnection(activity, ssid, password, TAG)
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error connecting to WiFi: ${e.message}")
                                activity.isConnecting = false
                                activity.targetSsid = null
                                false
                            }
                            result.success(success)
                        } else {
                            result.error("PERMISSION_DENIED", "WiFi permissions not granted", null)
                        }
                    }
                } else {
                    result.error("INVALID_ARGUMENTS", "SSID and password are required", null)
                }
            }
            "disconnectWifi" -> {
                // Whatever disconnectWifi returns is sent back unchanged.
                result.success((target as MainActivity).disconnectWifi())
            }
            "getCurrentSSID" -> {
                var currentSSID: String? = null
                (target as MainActivity).apply {
                    try {
                        // WifiInfo reports the SSID wrapped in double quotes, so they are
                        // stripped: "\"Home\"" becomes Home. A failure still replies, with null.
                        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        val wifiInfo = wifiManager.connectionInfo
                        val ssid = wifiInfo?.ssid
                        if (ssid != null) {
                            currentSSID = ssid.replace("\"", "")
                        }
                        Log.d(TAG, "Current connected SSID: $currentSSID")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error getting current SSID: ${e.message}")
                    }
                    result.success(currentSSID)
                }
            }
            "getWifiState" -> {
                (target as MainActivity).let { activity ->
                    val TAG = activity.TAG
                    // On error the reply is still success, with a disabled fallback map plus an
                    // `error` key. `currentSSID` reports the targeted SSID, not the connected one,
                    // and is empty when none is set.
                    val stateMap = try {
                        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        val state = mapOf(
                            "isEnabled" to wifiManager.isWifiEnabled,
                            "wifiState" to wifiManager.wifiState,
                            "isConnecting" to activity.isConnecting,
                            "currentSSID" to (activity.targetSsid ?: ""),
                            "isCallbackRegistered" to activity.isCallbackRegistered
                        )
                        Log.d(TAG, "WiFi state: $state")
                        state
                    } catch (e: Exception) {
                        Log.e(TAG, "Error getting WiFi state: ${e.message}")
                        mapOf(
                            "isEnabled" to false,
                            "wifiState" to WifiManager.WIFI_STATE_DISABLED,
                            "isConnecting" to activity.isConnecting,
                            "currentSSID" to (activity.targetSsid ?: ""),
                            "isCallbackRegistered" to activity.isCallbackRegistered,
                            "error" to (e.message ?: "Unknown error")
                        )
                    }
                    result.success(stateMap)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns true once a request is submitted, not once connected; false paths clear
     * `isConnecting` and `targetSsid`.
     */
    private fun startConnection(
        activity: MainActivity,
        ssid: String,
        password: String,
        TAG: String
    ): Boolean {
        // The 30-second TaskRunnable is posted before either branch, so it is scheduled on every
        // path through this method.
        activity.handler.postDelayed(TaskRunnable(3, activity, ssid), 30000)
        // Q is API 29; from there the app asks ConnectivityManager for a specific network instead
        // of editing saved configurations.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG, "Connecting to WiFi using Android 10+ method: $ssid")
            // Only a WPA2 passphrase is set, so the request describes a WPA2-personal network.
            val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build()
            val request: NetworkRequest =
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier).build()
            val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Outcomes arrive through `activity.networkCallback`; `isCallbackRegistered` records
            // the registration and is reported by getWifiState.
            connectivityManager.requestNetwork(request, activity.networkCallback)
            activity.isCallbackRegistered = true
            Log.d(TAG, "WiFi connection request sent for: $ssid")
            true
        } else {
            Log.d(TAG, "Connecting to WiFi using legacy method: $ssid")
            val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.isWifiEnabled) {
                val wifiConfig = WifiConfiguration()
                // Legacy configurations expect quoted strings: SSID Home is stored as "\"Home\"",
                // and the key likewise.
                wifiConfig.SSID = "\"$ssid\""
                wifiConfig.preSharedKey = "\"$password\""
                val netId = wifiManager.addNetwork(wifiConfig)
                // addNetwork returns -1 when the configuration is rejected.
                if (netId != -1) {
                    // The sequence drops the current link, enables the new network while disabling
                    // the others (the `true` flag), and then reconnects.
                    wifiManager.disconnect()
                    wifiManager.enableNetwork(netId, true)
                    wifiManager.reconnect()
                    Log.d(TAG, "WiFi connection initiated for: $ssid")
                    // A follow-up ActionRunnable runs 5 seconds later, only on this legacy success
                    // path.
                    activity.handler.postDelayed(ActionRunnable(6, activity), 5000)
                    true
                } else {
                    Log.e(TAG, "Failed to add network configuration for: $ssid")
                    activity.isConnecting = false
                    activity.targetSsid = null
                    false
                }
            } else {
                Log.e(TAG, "WiFi is disabled, cannot connect")
                activity.isConnecting = false
                activity.targetSsid = null
                false
            }
        }
    }

    /**
     * The task argument is ignored; type 8 closes a ResourceHandle and every other type a
     * CaptureResource.
     */
    override fun closeResource(task: Task) {
        when (type) {
            8 -> {
                (target as ResourceHandle).close()
            }
            else -> {
                (target as CaptureResource).close()
            }
        }
    }

    /**
     * Stores the input as the tracked request before publishing state, and returns the tracker
     * itself, since `apply` yields its receiver.
     */
    override fun applyToState(input: Any?): Any? {
        return RequestTracker.instance.apply {
            request = input as ProcessingRequest
            StateNotifier.publish(target as StateHolder)
        }
    }
}
