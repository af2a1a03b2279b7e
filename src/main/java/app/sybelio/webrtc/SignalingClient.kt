/*
 * Opens one OkHttp WebSocket per connect call, sends a join for roomId on open, and turns each
 * incoming text frame into a SignalingListener call through handleMessage. OkHttp calls back on
 * its own threads, so listener methods run off the main thread. Outgoing messages go through send,
 * which drops them while webSocket is null, that is, before connect or after disconnect.
 */
package app.sybelio.webrtc

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * WebSocket client of the signaling server: joins roomId once open, maps each JSON message to its
 * listener call and sends the answer, local ICE candidates and connection-established.
 */
class SignalingClient(
    private val serverUrl: String,
    private val roomId: String,
    private val listener: SignalingListener
) {
    interface SignalingListener {
        fun onConnected()
        fun onRoomJoined(role: String)
        fun onOffer(sdp: String, type: String)
        fun onAnswer(sdp: String, type: String)
        fun onIceCandidate(candidate: String, sdpMid: String?, sdpMLineIndex: Int)
        fun onPeerDisconnected()
        fun onError(error: String)
        fun onDisconnected()
    }

    private val client = OkHttpClient()
    private var webSocket: WebSocket? = null

    fun connect() {
        webSocket = client.newWebSocket(Request.Builder().url(serverUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The join goes out before onConnected, so the server has the room id before the
                // listener reacts.
                webSocket.send(JSONObject().put("type", "join").put("roomId", roomId).toString())
                listener.onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) = handleMessage(text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close completes the handshake, after which onClosed
                // reports onDisconnected.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = listener.onDisconnected()

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failed connection reports onError only; OkHttp makes no onClosed call after a
                // failure, so onDisconnected does not follow.
                listener.onError(t.message ?: "Connection failed")
            }
        })
    }

    /**
     * Unmatched types are ignored, optInt gives 0 for a missing index, and a JSON null sdpMid
     * becomes Kotlin null. Example: {"type":"error"} has no message, so the listener gets
     * onError("Error").
     */
    internal fun handleMessage(text: String) {
        val json = JSONObject(text)
        when (val type = json.optString("type")) {
            "room-joined" -> listener.onRoomJoined(json.optString("role"))
            "offer" -> listener.onOffer(json.getString("sdp"), type)
            "answer" -> listener.onAnswer(json.getString("sdp"), type)
            "ice-candidate" -> listener.onIceCandidate(
                json.getString("candidate"),
                if (json.isNull("sdpMid")) null else json.getString("sdpMid"),
                json.optInt("sdpMLineIndex")
            )
            "peer-disconnected" -> listener.onPeerDisconnected()
            "error" -> listener.onError(json.optString("message", "Error"))
        }
    }

    fun sendAnswer(sdp: String, type: String) = send(JSONObject().put("type", type).put("sdp", sdp))

    fun sendIceCandidate(candidate: String, sdpMid: String?, sdpMLineIndex: Int) = send(
        JSONObject().put("type", "ice-candidate").put("candidate", candidate)
            .put("sdpMid", sdpMid ?: JSONObject.NULL).put("sdpMLineIndex", sdpMLineIndex)
    )

    fun sendConnectionEstablished() = send(JSONObject().put("type", "connection-established"))

    private fun send(json: JSONObject) {
        webSocket?.send(json.toString())
    }

    fun disconnect() {
        webSocket?.close(1000, null)
        webSocket = null
        // Shuts down the executor behind this client's dispatcher, ending OkHttp's threads for it.
        client.dispatcher.executorService.shutdown()
    }
}
