// Stand-in for CameraX (the camera is a device): the classes and members that the scanner calls.
// The bound camera shows the image file named by the system property "phone.camera" in the preview
// and hands it to the analyzer as a frame, one at a time, until the executor or the activity goes.
package androidx.camera.core

import android.graphics.Bitmap

open class UseCase

class CameraSelector {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

interface Camera

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy {
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    fun close()
}

class Preview : UseCase() {
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }

    var surfaceProvider: SurfaceProvider? = null
}

class ImageAnalysis : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        /**
         * The strategy is ignored in this stub; CameraX applies it to drop frames.
         */
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    var executor: java.util.concurrent.Executor? = null
        private set
    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: java.util.concurrent.Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }
}
