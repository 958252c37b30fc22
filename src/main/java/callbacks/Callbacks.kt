/*
 * Single-method callback interfaces for failure messages, handled flags, results and delivered
 * values.
 */
package callbacks

fun interface FailureSink {
    fun fail(message: String)
}

fun interface ResponseHandler {
    fun onResponse(handled: Boolean)
}

fun interface ResultSink {
    fun complete(value: Any?)
}

fun interface ValueSink {
    fun deliver(value: Any?)
}
