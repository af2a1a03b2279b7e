/*
 * Ends a streaming session when its Compose effect is disposed: it stops the streaming service,
 * clears its state, and then tears down both clients.
 */
package app.sybelio.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import app.sybelio.service.StreamingService
import app.sybelio.webrtc.SignalingClient
import app.sybelio.webrtc.WebRTCClient

class StreamDisposableEffect(
    private val context: Context,
    private val signalingClient: MutableState<SignalingClient?>,
    private val webrtcClient: MutableState<WebRTCClient?>
) : DisposableEffectResult {
    override fun dispose() {
        StreamingService.stopService(context)
        StreamingService.clearState()
        val sc = signalingClient.value
        val wc = webrtcClient.value
        // The shared states are nulled first, so listeners that read them stop sending at once.
        // The slow disconnect and release then run on a separate thread.
        signalingClient.value = null
        webrtcClient.value = null
        Thread(StreamDisposeTask(sc, wc)).start()
    }
}
