/*
 * Disconnects signaling first and then releases the WebRTC client, skipping whichever is null.
 */
package app.sybelio.ui

import app.sybelio.webrtc.SignalingClient
import app.sybelio.webrtc.WebRTCClient

fun releaseClients(
    sc: SignalingClient?,
    wc: WebRTCClient?
) {
    sc?.disconnect()
    wc?.release()
}
