/*
 * The completer owns one future; set and setException return false if that future was already
 * completed.
 */
package futures

import concurrent.ObservableFuture

/** The write side of one [ObservableFuture]. */
class Completer {
    @JvmField val future = ObservableFuture()

    fun set(value: Any?): Boolean = future.complete(value)

    fun setException(t: Throwable): Boolean = future.completeExceptionally(t)
}

fun interface CompleterResolver {
    fun attachCompleter(completer: Completer): Any
}
