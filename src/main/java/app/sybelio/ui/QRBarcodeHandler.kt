/*
 * Turns barcodes reported by a scanner into QRData and hands each valid one to a callback, setting
 * the shared scanned flag before each call.
 */
package app.sybelio.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.common.Barcode

internal class QRBarcodeHandler(
    private val onQRScanned: (QRData) -> Unit,
    private val scanned: MutableState<Boolean>
) : (List<Barcode>) -> Unit {

    override fun invoke(barcodes: List<Barcode>) {
        // Every barcode in the batch is tried, so a batch holding two valid codes calls
        // onQRScanned twice; a barcode with a null rawValue is skipped without logging.
        for (barcode in barcodes) {
            barcode.rawValue?.let { rawValue ->
                val qrData = parseQRValue(rawValue)
                if (qrData != null) {
                    scanned.value = true
                    Log.d("QRScanner", "Scanned: room=${qrData.roomId}, server=${qrData.serverUrl}")
                    onQRScanned(qrData)
                } else {
                    Log.e("QRScanner", "Invalid QR data: $rawValue")
                }
            }
        }
    }
}
