package concurrent

import java.util.concurrent.CompletableFuture

/** A future that takes listeners. */
typealias ObservableFuture = CompletableFuture<Any?>
