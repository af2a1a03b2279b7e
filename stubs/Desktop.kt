// Stand-in for the desktop app (outside this project): joins the room on the signaling server, offers
// to receive the phone's stream with a data channel (through the org.webrtc stand-in), exchanges ICE
// candidates, sends vc-status when the channel opens, answers vc-start and vc-stop with its new status,
// and prints what it receives.
package stubs

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

class Desktop(serverUrl: String, private val roomId: String, private val offerOnJoin: Boolean = true) {
    /** What reached the desktop, one line each, as printed. */
    val received = CopyOnWriteArrayList<String>()
    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    private var peerConnection: PeerConnection? = null
    private var channel: DataChannel? = null
    private var virtualCameraActive = false
    private val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(serverUrl).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(JSONObject().put("type", "join").put("roomId", roomId).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = JSONObject(text)
            val type = json.getString("type")
            log("signaling $type")
            when (type) {
                "peer-joined" -> if (offerOnJoin) offer()
                "answer" -> peerConnection?.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.ANSWER, json.getString("sdp")))
                "ice-candidate" -> peerConnection?.addIceCandidate(
                    IceCandidate(json.optString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"))
                )
            }
        }
    })

    /** Makes the offer: receive video, and a data channel for the virtual camera. */
    fun offer() {
        val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList<Any>()), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) = send(
                JSONObject().put("type", "ice-candidate").put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex)
            )
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = log("peer $newState")
            override fun onDataChannel(dataChannel: DataChannel) {}
            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) = log("track ${receiver.track().id()}")
        })
        peerConnection = pc
        channel = pc.createDataChannel("control", DataChannel.Init()).apply {
            registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}
                override fun onStateChange() {
                    if (state() == DataChannel.State.OPEN) sendStatus()
                }
                override fun onMessage(buffer: DataChannel.Buffer) {
                    val message = Charsets.UTF_8.decode(buffer.data).toString()
                    log("data $message")
                    when (JSONObject(message).optString("type")) {
                        "vc-start" -> virtualCameraActive = true
                        "vc-stop" -> virtualCameraActive = false
                        else -> return
                    }
                    sendStatus()
                }
            })
        }
        pc.createOffer(object : Sdp() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc.setLocalDescription(Sdp(), sdp)
                send(JSONObject().put("type", "offer").put("sdp", sdp.description))
            }
        }, MediaConstraints())
    }

    private fun sendStatus() {
        val status = JSONObject().put("type", "vc-status").put("available", true).put("active", virtualCameraActive)
        channel?.send(DataChannel.Buffer(ByteBuffer.wrap(status.toString().toByteArray()), false))
    }

    private fun send(json: JSONObject) {
        socket.send(json.toString())
    }

    private fun log(line: String) {
        println("desktop: $line")
        received += line
    }

    fun close() {
        socket.close(1000, null)
    }

    private open class Sdp : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }
}
