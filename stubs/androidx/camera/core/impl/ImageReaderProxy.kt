// Stand-in for CameraX's ImageReaderProxy (CameraX is not on Maven Central): only the members this project calls.
// The camera device behind a real reader is not rebuilt; callers hand in a reader of their own.
package androidx.camera.core.impl

import androidx.camera.core.ImageProxy

interface ImageReaderProxy {
    fun acquireLatestImage(): ImageProxy?

    fun acquireNextImage(): ImageProxy?

    fun interface OnImageAvailableListener {
        fun onImageAvailable(imageReader: ImageReaderProxy)
    }
}
