/*
 * Runnable that disconnects signaling and then releases the WebRTC client, tolerating either being
 * null.
 */
package app.sybelio.ui

import app.sybelio.webrtc.SignalingClient
import app.sybelio.webrtc.WebRTCClient

internal class StreamDisposeTask(
    private val sc: SignalingClient?,
    private val wc: WebRTCClient?
) : Runnable {
    override fun run() {
        sc?.disconnect()
        wc?.release()
    }
}
