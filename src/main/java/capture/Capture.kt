/*
 * Capture types: a request owns one future, a resource records only that it closed, and the reader
 * wrapper moves owed images from a reader into its queue under its lock.
 */
package capture

import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.ImageReaderProxy
import concurrent.ObservableFuture
import java.io.Closeable

class CaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class CameraRotation(@JvmField val degrees: Int)

class ProcessingRequest {
    @JvmField val future = ObservableFuture()
}

open class CaptureResource : Closeable {
    /**
     * Volatile, so a close on one thread is seen by isClosed reads on other threads.
     */
    @Volatile
    var isClosed = false
        private set

    override fun close() {
        isClosed = true
    }
}

class ImageReaderWrapper {
    @JvmField val lock = Any()
    @JvmField var pendingImageCount = 0
    /** The images taken from the reader, kept for their consumer. */
    @JvmField val images = ArrayDeque<ImageProxy>()

    /** Takes one image from [reader] for each pending count. */
    fun processImages(reader: ImageReaderProxy) {
        synchronized(lock) {
            while (pendingImageCount > 0) {
                // A null image leaves the loop by return, so the count stays owed: a count of 1
                // with an empty reader stays 1.
                images.addLast(reader.acquireNextImage() ?: return)
                pendingImageCount--
            }
        }
    }
}
