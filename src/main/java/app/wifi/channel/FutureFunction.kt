/*
 * Single-method interface mapping one input value to an ObservableFuture.
 */
package app.wifi.channel

import concurrent.ObservableFuture

fun interface FutureFunction {
    fun apply(input: Any?): ObservableFuture
}
