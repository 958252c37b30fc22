package app.wifi.channel

import concurrent.ObservableFuture
import futures.Completer
import java.util.concurrent.CompletionException
import java.util.concurrent.Executor

object FutureChains {
    /**
     * When [input] completes, [completer] gets its value or its exception on [executor]. Cancelling the
     * completer's future cancels [input] only when [propagateCancellation] is set.
     */
    fun propagate(propagateCancellation: Boolean, input: ObservableFuture, completer: Completer, executor: Executor) {
        input.whenCompleteAsync({ value, t ->
            if (t == null) {
                completer.set(value)
            } else {
                completer.setException(if (t is CompletionException && t.cause != null) t.cause!! else t)
            }
        }, executor)
        if (propagateCancellation) {
            completer.future.whenComplete { _, _ -> if (completer.future.isCancelled) input.cancel(false) }
        }
    }
}
