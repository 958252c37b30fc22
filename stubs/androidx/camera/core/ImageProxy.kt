// Stand-in for CameraX's ImageProxy (CameraX is not on Maven Central): only the member this project calls.
package androidx.camera.core

interface ImageProxy {
    fun close()
}
