/*
 * Switches the activity's whole Compose content between scanning and streaming through one
 * nullable QRData held in state, so moving between screens means setting or clearing that value.
 */
package app.sybelio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.sybelio.ui.QRData
import app.sybelio.ui.QRScannerScreen
import app.sybelio.ui.StreamingScreen
import app.sybelio.ui.SybelioTheme

/**
 * Shows the QR scanner until a room is scanned, then that room's StreamingScreen; disconnecting
 * goes back to the scanner.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SybelioTheme {
                // Plain remember, so recreating the activity, for example on rotation, starts
                // again at the scanner.
                var room by remember { mutableStateOf<QRData?>(null) }
                // Copied to a local because a delegated property can't be smart-cast, and the else
                // branch needs it non-null.
                val scanned = room
                if (scanned == null) {
                    QRScannerScreen(onQRScanned = { room = it })
                } else {
                    StreamingScreen(roomId = scanned.roomId, serverUrl = scanned.serverUrl, onDisconnect = { room = null })
                }
            }
        }
    }
}
