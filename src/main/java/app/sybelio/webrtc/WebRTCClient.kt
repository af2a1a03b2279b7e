/*
 * Needs its calls in order. initialize sets up factory, which createPeerConnection and both
 * captures use. createPeerConnection has to come before descriptions, candidates and captures,
 * since those skip the connection while peerConnection is null; a capture would still start, but
 * its tracks would not be added. Observer events go straight to WebRTCListener on WebRTC's
 * threads, and release tears the session down.
 */
package app.sybelio.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.util.Log
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack
import java.nio.ByteBuffer

/**
 * The phone's peer connection: answers the desktop's offer with the camera or the screen and the
 * microphone, and keeps the data channel that the desktop opens.
 */
class WebRTCClient(
    private val context: Context,
    private val listener: WebRTCListener
) {
    interface WebRTCListener {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionStateChange(state: PeerConnection.PeerConnectionState)
        fun onLocalVideoTrack(track: VideoTrack)
        fun onAnswerCreated(sdp: SessionDescription)
        fun onDataChannelMessage(message: String)
    }

    /**
     * One EGL context, shared by the hardware codecs and by each capture helper thread, and handed
     * out by getEglBaseContext.
     */
    private val eglBase = EglBase.create()
    private lateinit var factory: PeerConnectionFactory
    private var peerConnection: PeerConnection? = null
    private var dataChannel: DataChannel? = null
    private var videoCapturer: VideoCapturer? = null

    fun initialize() {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    fun createPeerConnection() {
        // With no STUN or TURN servers, only host candidates are gathered.
        peerConnection = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) = listener.onIceCandidate(candidate)

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) =
                listener.onConnectionStateChange(newState)

            override fun onDataChannel(channel: DataChannel) {
                // The remote side creates the channel and the phone learns of it only here, so
                // until then dataChannel is null and sendDataChannelMessage returns false.
                dataChannel = channel
                channel.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(previousAmount: Long) {}
                    override fun onStateChange() {}
                    override fun onMessage(buffer: DataChannel.Buffer) {
                        // The buffer is freed when this callback returns, so its remaining bytes
                        // are copied out before UTF-8 decoding.
                        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                        listener.onDataChannelMessage(String(bytes, Charsets.UTF_8))
                    }
                })
            }

            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onRenegotiationNeeded() {}
        })
    }

    /** Applies the desktop's offer and answers it through onAnswerCreated. */
    fun setRemoteDescription(sdp: String, type: String) {
        val pc = peerConnection ?: return
        // Each step starts only after the previous one succeeds: the offer is applied, then the
        // answer is created, then setLocalDescription starts, and the listener gets the answer
        // without waiting for that last step. A failure is only logged by SdpCallback, so no
        // answer comes out. type has to be a canonical form such as "offer".
        pc.setRemoteDescription(object : SdpCallback() {
            override fun onSetSuccess() = pc.createAnswer(object : SdpCallback() {
                override fun onCreateSuccess(answer: SessionDescription) {
                    pc.setLocalDescription(SdpCallback(), answer)
                    listener.onAnswerCreated(answer)
                }
            }, MediaConstraints())
        }, SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp))
    }

    fun addIceCandidate(candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
        // IceCandidate takes sdpMid, then the index, then the candidate line, unlike this method's
        // order; before createPeerConnection the candidate is dropped.
        peerConnection?.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))
    }

    /** Streams the front camera (else the first one) with the microphone. */
    fun startCameraCapture() {
        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        // Example: with a back camera "0" and a front camera "1", "1" is chosen. Without a front
        // camera the first name is used, and with no camera at all first() throws
        // NoSuchElementException.
        startCapture(enumerator.createCapturer(names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.first(), null), false)
    }

    fun startScreenCapture(data: Intent) =
        startCapture(ScreenCapturerAndroid(data, object : MediaProjection.Callback() {}), true)

    private fun startCapture(capturer: VideoCapturer, isScreencast: Boolean) {
        val source = factory.createVideoSource(isScreencast)
        // Each capture gets its own SurfaceTextureHelper thread on the shared EGL context, and
        // frames reach the source through its capturerObserver.
        capturer.initialize(SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext), context, source.capturerObserver)
        capturer.startCapture(1280, 720, 30)
        videoCapturer = capturer
        val videoTrack = factory.createVideoTrack("video0", source)
        // Video and audio share stream id stream0, so the remote side gets them as one stream.
        peerConnection?.addTrack(videoTrack, listOf("stream0"))
        peerConnection?.addTrack(factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints())), listOf("stream0"))
        listener.onLocalVideoTrack(videoTrack)
    }

    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    /** False when the desktop's data channel is not open. */
    fun sendDataChannelMessage(message: String): Boolean {
        val channel = dataChannel ?: return false
        // send runs only when the channel is OPEN; false in Buffer marks the message as text, not
        // binary.
        return channel.state() == DataChannel.State.OPEN &&
            channel.send(DataChannel.Buffer(ByteBuffer.wrap(message.toByteArray(Charsets.UTF_8)), false))
    }

    fun getEglBaseContext(): EglBase.Context = eglBase.eglBaseContext

    fun release() {
        // Capture stops before the connection and factory go, and the EGL base is released last.
        // The isInitialized check lets release run even when initialize never did.
        videoCapturer?.stopCapture()
        videoCapturer?.dispose()
        dataChannel?.close()
        peerConnection?.dispose()
        if (::factory.isInitialized) factory.dispose()
        eglBase.release()
    }

    /**
     * SDP observer base whose callbacks do nothing except log failures, so each use overrides only
     * the success step it needs.
     */
    private open class SdpCallback : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {
            Log.e("WebRTCClient", "SDP failure: $error")
        }
        override fun onSetFailure(error: String?) {
            Log.e("WebRTCClient", "SDP failure: $error")
        }
    }
}
