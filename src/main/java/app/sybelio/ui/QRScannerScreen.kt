/*
 * Turns camera frames into a room to join. Without the camera permission only a request button
 * shows. Once it is granted, CameraScanner binds a preview and an analyzer that send each frame to
 * ML Kit and pass its results to QRBarcodeHandler. The analyzer and the handler share the scanned
 * flag, and once it is true, frames are closed unread. parseQRValue decides which codes count as a
 * room.
 */
package app.sybelio.ui

import android.Manifest
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import app.sybelio.R
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Reads {"roomId":"…","serverUrl":"…"}; anything else, or a blank field, gives null.
 */
fun parseQRValue(value: String): QRData? = try {
    // JSONObject throws JSONException for text that is not a JSON object, such as "room r", and
    // the catch maps that to null.
    val json = JSONObject(value)
    // optString reads a missing key as blank, so {"roomId":"r"} fails takeIf and gives null, as
    // does a roomId of " ".
    QRData(json.optString("roomId"), json.optString("serverUrl"))
        .takeIf { it.roomId.isNotBlank() && it.serverUrl.isNotBlank() }
} catch (e: JSONException) {
    null
}

/**
 * Camera preview whose frames go to an ML Kit QR scanner until a valid room code is read.
 */
@Composable
fun QRScannerScreen(onQRScanned: (QRData) -> Unit) {
    // Only reads the status; a request is launched solely by the button below.
    val cameraPermission = rememberPermissionState(Manifest.permission.CAMERA)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.scan_qr_title),
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.scan_qr_description),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(24.dp))
        // The status is observable state, so granting the permission recomposes straight into the
        // scanner.
        if (cameraPermission.status.isGranted) {
            CameraScanner(onQRScanned)
        } else {
            Text(
                text = stringResource(R.string.camera_permission_required),
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = { cameraPermission.launchPermissionRequest() }) {
                Text("Grant Permission")
            }
        }
    }
}

@Composable
private fun CameraScanner(onQRScanned: (QRData) -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read on the analyzer thread and passed to the handler; once true, each new frame is closed
    // without analysis.
    val scanned = remember { mutableStateOf(false) }
    val executor = remember { Executors.newSingleThreadExecutor() }
    val barcodeScanner = remember { BarcodeScanning.getClient() }
    // remember has no keys, so the handler keeps the first onQRScanned even if a later
    // recomposition passes another lambda.
    val handler = remember { QRBarcodeHandler(onQRScanned, scanned) }
    // The result of ScannerDisposableEffect is what runs when CameraScanner leaves the
    // composition, with the executor and scanner it was given.
    DisposableEffect(Unit) { ScannerDisposableEffect(executor, barcodeScanner) }
    AndroidView(
        factory = { context ->
            PreviewView(context).also { previewView ->
                val providerFuture = ProcessCameraProvider.getInstance(context)
                // The listener runs on the main executor, where bindToLifecycle has to be called.
                providerFuture.addListener({
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(previewView.surfaceProvider)
                    // Frames that arrive while one is still open are dropped except the newest, so
                    // slow ML Kit calls never build a queue.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    // Each image must be closed or no further frame arrives. The complete listener
                    // closes it whether ML Kit succeeds or fails, and only a success reaches the
                    // handler.
                    analysis.setAnalyzer(executor) { image ->
                        if (scanned.value) {
                            image.close()
                        } else {
                            // Passing rotationDegrees lets ML Kit read the bitmap the right way
                            // up.
                            barcodeScanner.process(InputImage.fromBitmap(image.toBitmap(), image.imageInfo.rotationDegrees))
                                .addOnSuccessListener { handler(it) }
                                .addOnCompleteListener { image.close() }
                        }
                    }
                    providerFuture.get().bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }, ContextCompat.getMainExecutor(context))
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .clip(RoundedCornerShape(16.dp))
    )
}
