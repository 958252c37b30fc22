package messaging

/** One call on a method channel: the method's name and its arguments, a map when there are named ones. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: results.MethodResult)
}

fun interface ReplyCallback {
    fun onHandledReply(jsonMessage: Any?)
}
