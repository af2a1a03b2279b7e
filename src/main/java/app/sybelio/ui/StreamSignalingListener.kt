/*
 * Applies signaling server events to Compose state and the WebRTC client. Lifecycle events set
 * ConnectionState, joining a room marks signaling ready, and remote ICE candidates go straight to
 * the client. An offer that arrives before any stream source is chosen is held in pendingOffer
 * instead of being applied.
 */
package app.sybelio.ui

import androidx.compose.runtime.MutableState
import app.sybelio.webrtc.SignalingClient
import app.sybelio.webrtc.WebRTCClient

class StreamSignalingListener(
    private val connectionState: MutableState<ConnectionState>,
    private val isSignalingReady: MutableState<Boolean>,
    private val rtcClient: WebRTCClient,
    private val streamSource: MutableState<StreamSource>,
    private val pendingOffer: MutableState<Pair<String, String>?>,
    private val errorMessage: MutableState<String?>
) : SignalingClient.SignalingListener {

    override fun onConnected() {
        connectionState.value = ConnectionState.CONNECTED
    }

    override fun onRoomJoined(role: String) {
        isSignalingReady.value = true
    }

    override fun onOffer(sdp: String, type: String) {
        // If a second offer arrives while the source is still NONE, it replaces the first one in
        // pendingOffer.
        if (streamSource.value == StreamSource.NONE) {
            pendingOffer.value = Pair(sdp, type)
        } else {
            rtcClient.setRemoteDescription(sdp, type)
        }
    }

    override fun onAnswer(sdp: String, type: String) {}

    override fun onIceCandidate(candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
        rtcClient.addIceCandidate(candidate, sdpMid, sdpMLineIndex)
    }

    override fun onPeerDisconnected() {
        connectionState.value = ConnectionState.DISCONNECTED
    }

    override fun onError(error: String) {
        // The message is stored before the state changes to ERROR, so any observer reacting to
        // ERROR can already read it.
        errorMessage.value = error
        connectionState.value = ConnectionState.ERROR
    }

    override fun onDisconnected() {
        connectionState.value = ConnectionState.DISCONNECTED
    }
}
