// Stand-in for CameraX's PreviewView (see CameraX.kt): a plain view that the stand-in camera paints.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

/**
 * Draws no camera frames, unlike CameraX's PreviewView.
 */
class PreviewView(context: Context) : FrameLayout(context), Preview.SurfaceProvider {
    val surfaceProvider: Preview.SurfaceProvider = this

    init {
        setBackgroundColor(Color.BLACK)
    }
}
