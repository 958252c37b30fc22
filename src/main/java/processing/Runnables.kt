package processing

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.erc.fuel.erc_fuel.MainActivity
import futures.Completer
import session.SessionController

/** Shared runnable; [type] selects which body runs, [target] and [arg] are what it acts on. */
class TaskRunnable(@JvmField val type: Int, @JvmField val target: Any, @JvmField val arg: Any?) : Runnable {
    override fun run() {
        when (type) {
            3 -> {
                // 30 s after a connect: an attempt still pending for this ssid has timed out.
                val activity = target as MainActivity
                if (activity.isConnecting && activity.targetSsid == arg) {
                    Log.w(activity.TAG, "WiFi connection timed out for: $arg")
                    activity.isConnecting = false
                    activity.targetSsid = null
                }
            }
            else -> {
                // Runs on the session executor: the requested config becomes the active one, then
                // the future of the update completes.
                val session = target as SessionController
                session.activeConfig = session.sessionConfig
                (arg as Completer).set(null)
            }
        }
    }
}

class ActionRunnable(@JvmField val type: Int, @JvmField val target: Any) : Runnable {
    override fun run() {
        // 5 s after a legacy connect: joined the target network means the attempt succeeded;
        // otherwise the 30 s timeout decides.
        val activity = target as MainActivity
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ssid = wifiManager.connectionInfo?.ssid?.replace("\"", "")
        if (ssid != null && ssid == activity.targetSsid) {
            Log.d(activity.TAG, "Connected to WiFi: $ssid")
            activity.isConnecting = false
        }
    }
}
