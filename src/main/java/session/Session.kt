package session

import androidx.camera.core.ImageProxy
import java.util.concurrent.Executor

/** [sessionConfig] is what the owner asks for, [activeConfig] what the session runs; updates run on [executor]. */
class SessionController(@JvmField val executor: Executor) {
    @Volatile
    var sessionConfig: Any? = null
    @Volatile
    var activeConfig: Any? = null
}

class ZslController(capacity: Int) {
    @JvmField val imageBuffer = ImageRingBuffer(capacity)
}

/** Keeps the newest [capacity] images and closes the oldest one that falls out. */
class ImageRingBuffer(private val capacity: Int) {
    @JvmField val images = ArrayDeque<ImageProxy>()

    fun enqueue(image: ImageProxy) {
        synchronized(images) {
            images.addLast(image)
            if (images.size > capacity) {
                images.removeFirst().close()
            }
        }
    }
}
