/*
 * Bridges WebRTC client events to the signaling channel and to Compose state. ICE candidates and
 * the local answer go through whichever SignalingClient the shared state holds when the event
 * fires, so they are dropped while it is null. Peer connection states are mapped onto
 * ConnectionState, the local track is published to state, and data-channel JSON updates the
 * virtual camera flags.
 */
package app.sybelio.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import app.sybelio.BuildConfig
import app.sybelio.webrtc.SignalingClient
import app.sybelio.webrtc.WebRTCClient
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

class RtcClientListener(
    private val signalingClient: MutableState<SignalingClient?>,
    private val connectionState: MutableState<ConnectionState>,
    private val localVideoTrack: MutableState<VideoTrack?>,
    private val virtualCameraAvailable: MutableState<Boolean>,
    private val virtualCameraActive: MutableState<Boolean>
) : WebRTCClient.WebRTCListener {

    override fun onIceCandidate(candidate: IceCandidate) {
        signalingClient.value?.sendIceCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
    }

    override fun onConnectionStateChange(state: PeerConnection.PeerConnectionState) {
        // CONNECTED becomes STREAMING and also notifies the server, DISCONNECTED and FAILED both
        // become DISCONNECTED, and other states such as NEW or CLOSED keep the current value.
        connectionState.value =
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    signalingClient.value?.sendConnectionEstablished()
                    ConnectionState.STREAMING
                }
                PeerConnection.PeerConnectionState.DISCONNECTED, PeerConnection.PeerConnectionState.FAILED -> ConnectionState.DISCONNECTED
                PeerConnection.PeerConnectionState.CONNECTING -> ConnectionState.CONNECTING
                else -> connectionState.value
            }
    }

    override fun onLocalVideoTrack(track: VideoTrack) {
        localVideoTrack.value = track
    }

    override fun onAnswerCreated(sdp: SessionDescription) {
        // canonicalForm gives the lowercase type string, for example "answer".
        signalingClient.value?.sendAnswer(sdp.description, sdp.type.canonicalForm())
    }

    override fun onDataChannelMessage(message: String) {
        // Handle data channel messages (e.g., virtual camera status)
        try {
            val json = JSONObject(message)
            // Other message types are ignored, and a missing field reads as false:
            // {"type":"vc-status","active":true} sets available to false and active to true.
            // Malformed JSON throws and is caught below.
            if (json.optString("type") == "vc-status") {
                virtualCameraAvailable.value = json.optBoolean("available", false)
                virtualCameraActive.value = json.optBoolean("active", false)
            }
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) {
                Log.e("StreamingScreen", "Failed to parse data channel message", e)
            }
        }
    }
}
