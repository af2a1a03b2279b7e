// Stand-in for the desktop side's signaling server (outside this project): a relay of the signaling
// format on a loopback port. Rooms of two: a join gets room-joined with a role (and the other member
// peer-joined), a third join gets an error; every other message goes to the other member, who gets
// peer-disconnected when one goes.
package stubs

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

class SignalingServer(port: Int) : WebSocketServer(InetSocketAddress("localhost", port)) {
    private val rooms = HashMap<String, MutableList<WebSocket>>()
    private val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    fun startAndWait() = apply {
        start()
        started.await()
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onMessage(conn: WebSocket, message: String) = synchronized(rooms) {
        val json = JSONObject(message)
        if (json.optString("type") != "join") {
            rooms.values.find { conn in it }?.filter { it != conn }?.forEach { it.send(message) }
            return
        }
        val room = rooms.getOrPut(json.getString("roomId")) { mutableListOf() }
        if (room.size >= 2) {
            conn.send(JSONObject().put("type", "error").put("message", "Room is full").toString())
            return
        }
        room += conn
        conn.send(JSONObject().put("type", "room-joined").put("role", if (room.size == 1) "host" else "guest").toString())
        room.filter { it != conn }.forEach { it.send("""{"type":"peer-joined"}""") }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = synchronized(rooms) {
        for (room in rooms.values) {
            if (room.remove(conn)) room.forEach { it.send("""{"type":"peer-disconnected"}""") }
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {}
}
