// Stand-in for ML Kit's barcode scanner, whose decoder is native and cannot load here: the members
// the scanner calls. Each frame is handed on to ZXing, which decodes QR codes for real.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.Closeable

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
    override fun close()
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner = object : BarcodeScanner {
        override fun process(image: InputImage): Task<List<Barcode>> {
            val bitmap = image.bitmap
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            return Tasks.forResult(
                try {
                    // Only QR codes decode here, where ML Kit's scanner also reads other barcode
                    // formats.
                    listOf(Barcode(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text))
                } catch (e: ReaderException) {
                    emptyList()
                }
            )
        }

        override fun close() {}
    }
}
