/*
 * Stateless platform helpers: logging and permission calls pass straight through, the executor
 * runs commands inline, and publishing calls observers synchronously on the caller's thread.
 */
package util

import android.content.Context
import android.os.Looper
import android.util.Log
import state.StateHolder
import java.util.concurrent.Executor

object ExecutorProvider {
    /** Runs each command at once on the calling thread. */
    fun direct(): Executor = Executor { it.run() }
}

object CameraLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}

object PermissionChecker {
    fun check(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}

object ThreadChecks {
    fun check() {
        // Throws IllegalStateException off the main thread; a thread without a looper has a null
        // myLooper and fails as well.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
    }
}

object StateNotifier {
    fun publish(holder: StateHolder) {
        holder.observers.forEach { it(holder) }
    }
}
