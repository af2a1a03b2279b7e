/*
 * Releases the executor and the barcode scanner when the Compose effect that returned this object
 * is disposed; shutdown lets queued tasks finish but rejects new ones.
 */
package app.sybelio.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class ScannerDisposableEffect(
    private val executor: ExecutorService,
    private val barcodeScanner: BarcodeScanner
) : DisposableEffectResult {
    override fun dispose() {
        executor.shutdown()
        barcodeScanner.close()
    }
}
