/*
 * Checks WifiCallbackHandler by pairing it with a number and a plain target, calling one callback
 * method, and then inspecting the target. The Image and Reader fakes record closing and serve
 * queued images, so image callbacks can be traced without a camera.
 */
package app.wifi.channel

import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.ImageReaderProxy
import callbacks.FailureSink
import callbacks.ResponseHandler
import callbacks.ResultSink
import callbacks.ValueSink
import capture.CameraRotation
import capture.CaptureResource
import capture.ImageReaderWrapper
import capture.ProcessingRequest
import concurrent.ObservableFuture
import futures.Completer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import processing.OutputConfig
import processing.OutputEdge
import processing.OutputSurface
import processing.SettableResult
import requests.RepeatingRequestWaiter
import resources.ResourceHandle
import session.SessionController
import session.ZslController
import state.StateHolder
import tasks.Task
import tracking.RequestTracker
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class CallbackJobsTest {
    private class Image : ImageProxy {
        var closed = false
        override fun close() { closed = true }
    }

    /** A camera's reader: hands out its queued images, or throws what it is given. */
    private class Reader(vararg queued: ImageProxy, val failure: RuntimeException? = null) : ImageReaderProxy {
        val images = ArrayDeque(queued.toList())
        /**
         * acquireLatestImage throws the given failure if there is one, otherwise takes the newest
         * image; acquireNextImage takes the oldest.
         */
        override fun acquireLatestImage(): ImageProxy? = failure?.let { throw it } ?: images.removeLastOrNull()
        override fun acquireNextImage(): ImageProxy? = images.removeFirstOrNull()
    }

    @Test
    fun propagatesValueAndExceptionButNotCancellation() {
        val input = ObservableFuture()
        val completer = Completer()
        // attachCompleter returns a description beginning with nonCancellationPropagating and the
        // input future's string.
        assertTrue((WifiCallbackHandler(0, input).attachCompleter(completer) as String).startsWith("nonCancellationPropagating[$input"))
        input.complete(5)
        assertEquals(5, completer.future.get())

        val failing = ObservableFuture()
        val failed = Completer()
        WifiCallbackHandler(0, failing).attachCompleter(failed)
        val error = IllegalStateException("boom")
        failing.completeExceptionally(error)
        // get wraps a failure in ExecutionException, so its cause has to be the original error
        // itself, not a CompletionException around it.
        assertSame(error, runCatching { failed.future.get() }.exceptionOrNull()!!.cause)

        val pending = ObservableFuture()
        val cancelled = Completer()
        WifiCallbackHandler(0, pending).attachCompleter(cancelled)
        // Cancelling the completer's future must leave the input future running.
        cancelled.future.cancel(true)
        assertFalse(pending.isCancelled)
    }

    @Test
    fun handsCompleterToItsHolder() {
        val completer = Completer()
        val result = SettableResult()
        // Number 1 describes the SettableResult by its hashCode; 2 gives a fixed text and 4 names
        // the waiter.
        assertEquals("SettableFuture hashCode: ${result.hashCode()}", WifiCallbackHandler(1, result).attachCompleter(completer))
        val surface = OutputSurface()
        assertEquals("SurfaceOutputImpl close future complete", WifiCallbackHandler(2, surface).attachCompleter(completer))
        val waiter = RepeatingRequestWaiter()
        assertEquals("WaitForRepeatingRequestStart[$waiter]", WifiCallbackHandler(4, waiter).attachCompleter(completer))
        assertTrue(result.completer === completer && surface.closeCompleter === completer && waiter.completer === completer)
    }

    @Test
    fun sessionUpdateCompletesOnceTheExecutorRan() {
        val queued = ArrayList<Runnable>()
        // This executor only queues runnables, so the update cannot finish until the test runs
        // them.
        val session = SessionController { queued.add(it) }
        session.sessionConfig = "preview"
        val completer = Completer()
        assertEquals("updateSessionConfigAsync", WifiCallbackHandler(15, session).attachCompleter(completer))
        assertFalse(completer.future.isDone)
        queued.forEach { it.run() }
        // Running the queue copies sessionConfig into activeConfig, and only then is the future
        // done.
        assertEquals("preview", session.activeConfig)
        assertTrue(completer.future.isDone)
    }

    @Test
    fun zslRingBufferKeepsNewestAndClosesWhatFallsOut() {
        val zsl = ZslController(2)
        val images = List(3) { Image() }
        // Three images arrive through separate readers; with capacity 2 the third pushes the first
        // out and closes it.
        images.forEach { WifiCallbackHandler(18, zsl).onImageAvailable(Reader(it)) }
        // A reader whose acquireLatestImage throws must neither change the buffer nor make the
        // call throw.
        WifiCallbackHandler(18, zsl).onImageAvailable(Reader(failure = IllegalStateException("too many images")))
        // Left: images 2 and 3, oldest first; only image 1 is closed.
        assertEquals(images.drop(1), zsl.imageBuffer.images.toList())
        assertEquals(listOf(true, false, false), images.map { it.closed })
    }

    @Test
    fun wrapperTakesOneImageForEachPendingCount() {
        val wrapper = ImageReaderWrapper()
        val first = Image()
        // Two images are queued but only the first is taken, one per pending count.
        WifiCallbackHandler(21, wrapper).onImageAvailable(Reader(first, Image()))
        assertEquals(listOf(first), wrapper.images.toList())
        WifiCallbackHandler(21, wrapper).onImageAvailable(Reader())
        // An empty reader leaves the owed image counted: the call added one pending image but none
        // could be taken.
        assertEquals(1, wrapper.pendingImageCount)
    }

    @Test
    fun otherListenersCloseAnImageAcquiredByMistake() {
        val image = Image()
        // With a plain target, the image taken from the reader must be closed, not kept.
        WifiCallbackHandler(0, Any()).onImageAvailable(Reader(image))
        assertTrue(image.closed)
    }

    @Test
    fun applyReturnsTheRequestFuture() {
        val request = ProcessingRequest()
        // apply(null) must return the request's own future object.
        assertSame(request.future, WifiCallbackHandler(0, request).apply(null))
    }

    @Test
    fun rotationIsRelativeNegatedWhenMirroredAndNormalized() {
        val mirrored = OutputEdge().apply { targetRotation = 90 }
        val plain = OutputEdge()
        // Relative rotation is camera minus output, negated when mirrored, then normalized: plain
        // 90 - 100 = -10 becomes 350, and mirrored 90 - 270 = -180 is negated to 180.
        WifiCallbackHandler(0, mapOf(OutputConfig(270, true) to mirrored, OutputConfig(100, false) to plain))
            .applyRotation(CameraRotation(90))
        assertEquals(180, mirrored.rotationDegrees)
        // The preset target rotation of 90 must survive the update.
        assertEquals(90, mirrored.targetRotation)
        assertEquals(350, plain.rotationDegrees)
    }

    @Test
    fun handledReplyReachesTheResponseHandler() {
        val answers = ArrayList<Boolean>()
        // The outer handler's target is an inner handler wrapping the ResponseHandler, so replies
        // pass through both.
        val callback = WifiCallbackHandler(0, WifiCallbackHandler(0, ResponseHandler { answers.add(it) }))
        callback.onHandledReply(JSONObject("{\"handled\": true}"))
        callback.onHandledReply(JSONObject("{\"handled\": \"maybe\"}"))
        callback.onHandledReply(null)
        // Only a boolean true counts as handled; the string maybe and a null message both give
        // false.
        assertEquals(listOf(true, false, false), answers)
    }

    @Test
    fun failureAndSuccessReachTheirSinks() {
        val got = ArrayList<Any?>()
        WifiCallbackHandler(0, FailureSink { got.add(it) }).onFailure(Exception("lost"))
        WifiCallbackHandler(0, FailureSink { got.add(it) }).onFailure(Exception())
        WifiCallbackHandler(9, ValueSink { got.add("value $it") }).onSuccess(1)
        WifiCallbackHandler(0, ResultSink { got.add("result $it") }).onSuccess(2)
        // A failure sends its message, or java.lang.Exception when it has none; successes go to
        // whichever sink is the target.
        assertEquals(listOf("lost", "java.lang.Exception", "value 1", "result 2"), got)
    }

    @Test
    fun closeResourceClosesTheTarget() {
        val handle = ResourceHandle()
        val resource = CaptureResource()
        WifiCallbackHandler(8, handle).closeResource(object : Task {})
        WifiCallbackHandler(0, resource).closeResource(object : Task {})
        // Both a ResourceHandle and a plain CaptureResource end up closed; the task argument
        // carries nothing.
        assertTrue(handle.isClosed && resource.isClosed)
    }

    @Test
    fun applyToStateTracksRequestThenTellsObservers() {
        val request = ProcessingRequest()
        val seen = ArrayList<Any?>()
        val holder = StateHolder().apply { observers.add { seen.add(RequestTracker.instance.request) } }
        assertSame(RequestTracker.instance, WifiCallbackHandler(0, holder).applyToState(request))
        // The observer reads the tracker during notification and already sees the request, so
        // tracking comes before observers run.
        assertEquals(listOf(request), seen)
    }
}
