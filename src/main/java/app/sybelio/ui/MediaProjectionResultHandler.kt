/*
 * Forwards a screen-capture permission result Intent to whichever WebRTC client the shared state
 * holds at call time, and does nothing while that state is null.
 */
package app.sybelio.ui

import android.content.Intent
import androidx.compose.runtime.MutableState
import app.sybelio.webrtc.WebRTCClient

internal class MediaProjectionResultHandler(
    private val webrtcClient: MutableState<WebRTCClient?>
) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        webrtcClient.value?.startScreenCapture(intent)
    }
}
