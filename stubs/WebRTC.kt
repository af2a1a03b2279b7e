// Stand-in for WebRTC's native engine (org.webrtc), which cannot load here: the classes and members
// that the app and the desktop stand-in call, under the same names. Peer connections of this process
// pair up through the descriptions they exchange, reach CONNECTED once both descriptions and a remote
// candidate are set, open the offerer's data channel on the answering side and hand the answerer's
// tracks to the offerer. Cameras and the screen are plain capturers; no frames are made.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.view.SurfaceView
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** The one thread on which every callback runs, as WebRTC's signaling thread. */
internal val signalingThread = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }

internal fun post(task: () -> Unit) {
    signalingThread.execute(task)
}

interface EglBase {
    interface Context

    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            // The context wraps no EGL context and release does nothing, unlike WebRTC, which
            // creates a real EGL context that renderers and codecs share.
            override val eglBaseContext = object : Context {}
            override fun release() {}
        }
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory
class DefaultVideoEncoderFactory(context: EglBase.Context?, intelVp8: Boolean, h264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(context: EglBase.Context?) : VideoDecoderFactory
class MediaConstraints
class MediaStream
class RtpSender
class RtpReceiver(private val track: MediaStreamTrack) {
    fun track() = track
}

open class MediaStreamTrack(private val id: String) {
    fun id() = id
}

class AudioSource
class AudioTrack(id: String) : MediaStreamTrack(id)
interface VideoSink
class VideoTrack(id: String) : MediaStreamTrack(id) {
    /**
     * Sinks are ignored and no frame ever arrives, unlike WebRTC, which renders each frame of the
     * track into every added sink.
     */
    fun addSink(sink: VideoSink) {}
    fun removeSink(sink: VideoSink) {}
}

interface CapturerObserver
class VideoSource {
    val capturerObserver = object : CapturerObserver {}
}

class SurfaceTextureHelper private constructor() {
    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

interface RendererCommon {
    interface RendererEvents
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun release() {}
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler

    fun switchCamera(handler: CameraSwitchHandler?)
}

/** A camera of the phone stand-in: "front" or "back". */
class Camera2Capturer(private var cameraName: String) : CameraVideoCapturer {
    override fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {}
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        openCamera = cameraName
    }
    override fun stopCapture() {
        openCamera = null
    }
    override fun dispose() {}
    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
        cameraName = if (cameraName == "front") "back" else "front"
        openCamera = cameraName
    }

    companion object {
        /** The camera that is capturing now, if any. */
        @Volatile
        var openCamera: String? = null
    }
}

class Camera2Enumerator(context: Context) {
    val deviceNames = arrayOf("front", "back")
    fun isFrontFacing(deviceName: String) = deviceName == "front"
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        Camera2Capturer(deviceName)
}

class ScreenCapturerAndroid(data: Intent, callback: MediaProjection.Callback) : VideoCapturer {
    override fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {}
    override fun startCapture(width: Int, height: Int, framerate: Int) {}
    override fun stopCapture() {}
    override fun dispose() {}
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm() = name.lowercase()

        companion object {
            @JvmStatic
            fun fromCanonicalForm(canonical: String) = valueOf(canonical.uppercase())
        }
    }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class DataChannel(private val label: String) {
    class Init
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }
    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    @Volatile
    private var state = State.CONNECTING
    private var observer: Observer? = null
    private var other: DataChannel? = null

    fun state() = state
    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun send(buffer: Buffer): Boolean {
        val to = other ?: return false
        if (state != State.OPEN) return false
        val copy = ByteBuffer.allocate(buffer.data.remaining()).put(buffer.data).flip()
        post { to.observer?.onMessage(Buffer(copy, buffer.binary)) }
        return true
    }

    fun close() {
        for (channel in listOfNotNull(this, other)) {
            channel.state = State.CLOSED
            post { channel.observer?.onStateChange() }
        }
    }

    /** Joins this offerer's channel to a new one on the answering side and opens both. */
    internal fun openTo(): DataChannel {
        val answering = DataChannel(label)
        answering.other = this
        other = answering
        answering.state = State.OPEN
        state = State.OPEN
        post { observer?.onStateChange() }
        return answering
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    class RTCConfiguration(iceServers: List<*>)
    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState)
        fun onDataChannel(dataChannel: DataChannel)
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>)
    }

    private val id = ids.incrementAndGet()
    private val tracks = mutableListOf<MediaStreamTrack>()
    private var channel: DataChannel? = null
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var peer: PeerConnection? = null
    private var remoteCandidate = false
    private var state = PeerConnectionState.NEW

    init {
        all[id] = this
    }

    fun createDataChannel(label: String, init: DataChannel.Init) = DataChannel(label).also { channel = it }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        tracks += track
        return RtpSender()
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, describe()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (remote?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, describe()))
    }

    private fun describe() = "v=0\r\no=- $id\r\n" +
        tracks.joinToString("") { "a=track:${it.id()}\r\n" } + (if (channel != null) "m=application\r\n" else "")

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        local = sdp
        observer.onSetSuccess()
        // One made-up host candidate is reported right after the set succeeds, whereas WebRTC
        // gathers candidates over the network and may report several.
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:$id 1 udp 2122260223 peer-$id 9 typ host"))
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        // The peer is found by the number after "o=- ", so only descriptions made by this
        // process's connections are accepted, while WebRTC accepts any valid SDP.
        val other = Regex("o=- (\\d+)").find(sdp.description)?.let { all[it.groupValues[1].toInt()] }
        if (other == null) {
            observer.onSetFailure("unknown session")
        } else {
            remote = sdp
            peer = other
            observer.onSetSuccess()
            connectIfReady()
        }
    }

    /**
     * The candidate's content is ignored, unlike WebRTC, which adds it to its connectivity checks;
     * here any candidate just marks the remote side as ready.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        post {
            remoteCandidate = true
            connectIfReady()
        }
        return true
    }

    private fun connectIfReady() {
        val other = peer ?: return
        // The state goes straight from NEW to CONNECTED with no CONNECTING step, and DISCONNECTED,
        // FAILED or CLOSED are never reported, unlike WebRTC.
        if (local == null || remote == null || !remoteCandidate || state != PeerConnectionState.NEW) return
        state = PeerConnectionState.CONNECTED
        if (local?.type == SessionDescription.Type.ANSWER) {
            other.channel?.let { observer.onDataChannel(it.openTo()) }
            // Only the offerer receives the answerer's tracks, while WebRTC reports remote tracks
            // on both sides.
            for (track in tracks) other.observer.onAddTrack(RtpReceiver(track), arrayOf(MediaStream()))
        }
        observer.onConnectionChange(state)
    }

    fun dispose() = post {
        state = PeerConnectionState.CLOSED
        all.remove(id)
    }

    companion object {
        private val ids = AtomicInteger()
        private val all = ConcurrentHashMap<Int, PeerConnection>()
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Builder {
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer) =
        PeerConnection(observer)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun dispose() {}

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}
