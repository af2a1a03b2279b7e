// Stand-in for CameraX's camera provider and preview view (see CameraX.kt): binding starts the
// stand-in camera, which shows and analyses the image file named by "phone.camera".
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {

    /**
     * Ignores the selector and checks nothing, unlike CameraX, which throws when no camera matches
     * the selector or when called off the main thread.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val frame = System.getProperty("phone.camera")?.let { BitmapFactory.decodeFile(it) }
        for (useCase in useCases) {
            if (useCase is Preview && frame != null) {
                (useCase.surfaceProvider as? PreviewView)?.let { it.background = BitmapDrawable(it.resources, frame) }
            }
            if (useCase is ImageAnalysis && frame != null) thread(isDaemon = true) { analyse(useCase, frame, owner) }
        }
        return object : Camera {}
    }

    private fun analyse(analysis: ImageAnalysis, frame: Bitmap, owner: LifecycleOwner) {
        // Frames go on until the owner is destroyed, unlike CameraX, which closes the camera once
        // the owner stops.
        while (owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
            val closed = CountDownLatch(1)
            val image = object : ImageProxy {
                override val imageInfo = object : ImageInfo {
                    override val rotationDegrees = 0
                }
                override fun toBitmap() = frame
                override fun close() = closed.countDown()
            }
            try {
                analysis.executor!!.execute { analysis.analyzer!!.analyze(image) }
            } catch (e: RejectedExecutionException) {
                return
            }
            closed.await(2, TimeUnit.SECONDS)
            Thread.sleep(100)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider()) }
    }
}
