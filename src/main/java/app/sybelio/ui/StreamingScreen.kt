/*
 * Runs one streaming session for a room. It asks for camera and microphone permission, then builds
 * a WebRTC client with its peer connection and a signaling client for the room. Once signaling
 * reports the room joined, it lets the user pick screen or camera as the source, and then shows a
 * status and control panel. Every piece of state is a remembered MutableState: composition reads
 * it through delegated vars, while the same holder objects go to the listener classes, so both see
 * one value. The order is permissions, then client setup, then source choice, then applying any
 * held remote offer; teardown runs through the Disconnect button or the dispose effect.
 */
package app.sybelio.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.sybelio.service.StreamingService
import app.sybelio.webrtc.SignalingClient
import app.sybelio.webrtc.WebRTCClient
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * roomId goes to both services, to the signaling client and to the room label. serverUrl is used
 * only to build the SignalingClient. onDisconnect is the exit path used by both Cancel buttons and
 * by Disconnect.
 */
@Composable
fun StreamingScreen(
    roomId: String,
    serverUrl: String,
    onDisconnect: () -> Unit
) {
    // The composition's Context is reused for the WebRTC client, the service start and stop calls,
    // the MediaProjectionManager lookup and the toasts.
    val context = LocalContext.current

    // State

    val connectionStateHolder = remember { mutableStateOf(ConnectionState.CONNECTING) }
    // Most state comes in pairs: a holder val and a var delegated to it. Both name the same
    // MutableState, so a write made by a listener through the holder recomposes the UI that reads
    // the var.
    var connectionState by connectionStateHolder
    val errorMessageHolder = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageHolder
    val localVideoTrackHolder = remember { mutableStateOf<VideoTrack?>(null) }
    var localVideoTrack by localVideoTrackHolder
    val streamSourceHolder = remember { mutableStateOf(StreamSource.NONE) }
    var streamSource by streamSourceHolder
    var mediaProjectionData by remember { mutableStateOf<Intent?>(null) }
    // Holds a remote description as a pair, destructured at use as (sdp, type). Its holder goes to
    // the signaling listener, and the streamSource effect below applies and clears it.
    val pendingOfferHolder = remember { mutableStateOf<Pair<String, String>?>(null) }
    var pendingOffer by pendingOfferHolder
    // These two flags reach RtcClientListener as holders. Availability decides whether the virtual
    // camera button appears, and the active flag sets its label, colours and which command it
    // sends.
    val isVirtualCameraAvailableHolder = remember { mutableStateOf(false) }
    var isVirtualCameraAvailable by isVirtualCameraAvailableHolder
    val isVirtualCameraActiveHolder = remember { mutableStateOf(false) }
    var isVirtualCameraActive by isVirtualCameraActiveHolder

    // Permissions
    val permissionsState = rememberMultiplePermissionsState(
        permissions = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    )

    // WebRTC client
    val webrtcClient = remember { mutableStateOf<WebRTCClient?>(null) }

    // Signaling client
    val signalingClient = remember { mutableStateOf<SignalingClient?>(null) }

    // Track if signaling is connected and ready
    val isSignalingReadyHolder = remember { mutableStateOf(false) }
    // Together with streamSource, this flag chooses between the source chooser and the loading
    // panel in the when below.
    var isSignalingReady by isSignalingReadyHolder

    // Media projection launcher
    val mediaProjectionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // This branch runs only when the system returns RESULT_OK with a non-null Intent. On a
            // cancelled consent dialog nothing changes, and the chooser stays on screen.
            mediaProjectionData = result.data
            // Changing the source restarts the LaunchedEffect keyed on streamSource, which applies
            // any held offer. It also moves the UI from the chooser to the streaming branch.
            streamSource = StreamSource.SCREEN

            // Set up the screen capture callback
            StreamingService.onScreenCaptureReady = MediaProjectionResultHandler(webrtcClient)

            // Start the service; it calls onScreenCaptureReady once it is running
            StreamingService.startScreenService(context, roomId, result.resultCode, result.data!!)
        }
    }

    // Request permissions on first composition
    LaunchedEffect(Unit) {
        // The Unit key means this check runs once when the screen enters composition, not on every
        // recomposition.
        if (!permissionsState.allPermissionsGranted) {
            permissionsState.launchMultiplePermissionRequest()
        }
    }

    // Initialize WebRTC and connect signaling when permissions are granted
    LaunchedEffect(permissionsState.allPermissionsGranted) {
        // The effect is keyed on the grant result, so it restarts whenever that value flips. Only
        // the granted case builds clients; a denial leaves both client holders null.
        if (permissionsState.allPermissionsGranted) {
            // Initialize WebRTC
            val rtcClient = WebRTCClient(
                context = context,
                listener = RtcClientListener(
                    signalingClient,
                    connectionStateHolder,
                    localVideoTrackHolder,
                    isVirtualCameraAvailableHolder,
                    isVirtualCameraActiveHolder
                )
            )
            // initialize() and createPeerConnection() both run before the client is stored in
            // webrtcClient. Code that reads webrtcClient.value therefore sees either null or a
            // client whose peer connection has already been created.
            rtcClient.initialize()

            // Create peer connection
            rtcClient.createPeerConnection()
            // Storing the client here is what lets the button handlers and the effects below act
            // on it; before this point their safe calls do nothing.
            webrtcClient.value = rtcClient

            // Connect signaling
            val signaling = SignalingClient(
                serverUrl = serverUrl,
                roomId = roomId,
                listener = StreamSignalingListener(
                    connectionStateHolder,
                    isSignalingReadyHolder,
                    rtcClient,
                    streamSourceHolder,
                    pendingOfferHolder,
                    errorMessageHolder
                )
            )
            // The RTC listener was given the signalingClient holder, not a client. That holder
            // stays null until the next line, so a listener callback that fires during connect()
            // would find no signaling client.
            signaling.connect()
            signalingClient.value = signaling
        }
    }

    // Process offer when stream source becomes available
    LaunchedEffect(streamSource) {
        // Both conditions must hold. A source has to be chosen and an offer has to be held;
        // otherwise the effect exits and the offer stays stored for a later source change.
        if (streamSource != StreamSource.NONE && pendingOffer != null) {
            // Delay to ensure WebRTC is fully initialized
            delay(500)
            // pendingOffer is read again after the delay, so the value used is whatever is held
            // then. If streamSource changes during the 500 ms, this run is cancelled at delay()
            // and a new run checks again.
            pendingOffer?.let { (sdp, type) ->
                webrtcClient.value?.setRemoteDescription(sdp, type)
            }
            // The offer is cleared even when webrtcClient.value was null, so in that case it is
            // never applied.
            pendingOffer = null
        }
    }

    // Cleanup on dispose
    DisposableEffect(Unit) {
        // The block must return a DisposableEffectResult, so StreamDisposableEffect supplies it.
        // It gets the client holders rather than their values, so at disposal it sees whatever
        // they hold then, including null after Disconnect has cleared them.
        StreamDisposableEffect(context, signalingClient, webrtcClient)
    }

    // UI
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Branch order matters. With permissions granted, source NONE and signaling not ready, the
        // chooser's condition fails and the loading branch is shown; any chosen source falls
        // through to the streaming branch.
        when {
            !permissionsState.allPermissionsGranted -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "Permissions Required",
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Camera and microphone permissions are required for streaming",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // The only control in this state is another request for the same two
                    // permissions. The LaunchedEffect keyed on the grant result picks up a later
                    // approval.
                    Button(
                        onClick = { permissionsState.launchMultiplePermissionRequest() }
                    ) {
                        Text("Grant Permissions")
                    }
                }
            }

            // The chooser appears only after signaling reports the room joined, so a source is never
            // picked before there is a room to stream to.
            streamSource == StreamSource.NONE && isSignalingReady -> {
                // Show stream source selection after signaling is ready
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "Select Stream Source",
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // The room id is shown so the user can confirm which room they are about to
                    // stream to.
                    Text(
                        text = "Room: $roomId",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
                    )

                    // The screen option below only launches the system consent Intent from
                    // MediaProjectionManager, and streamSource changes later in the launcher
                    // callback. The camera option sets it straight away in its own click handler.
                    Spacer(modifier = Modifier.height(48.dp))

                    // Screen share button
                    Button(
                        onClick = {
                            val mediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                            mediaProjectionLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                    ) {
                        Text(
                            text = "🖥️  Stream Screen",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }

                    // The camera path sets streamSource to CAMERA first. It then starts the camera
                    // service and asks the client for capture. If webrtcClient is still null, only
                    // the capture call is skipped, while the source change and the service start
                    // still happen.
                    Spacer(modifier = Modifier.height(16.dp))

                    // Camera button
                    OutlinedButton(
                        onClick = {
                            streamSource = StreamSource.CAMERA
                            StreamingService.startCameraService(context, roomId)
                            webrtcClient.value?.startCameraCapture()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                    ) {
                        Text(
                            text = "📷  Stream Camera",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }

                    Spacer(modifier = Modifier.height(32.dp))

                    // Cancel only calls onDisconnect. It does not null or release the clients, so
                    // their cleanup is left to the dispose effect.
                    TextButton(onClick = onDisconnect) {
                        Text("Cancel")
                    }
                }
            }

            // This branch is reached with permissions granted, no source chosen and signaling not
            // ready, or no longer ready.
            streamSource == StreamSource.NONE -> {
                // Loading state while waiting for signaling to be ready
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // The spinner stays only until an error or disconnect, whose text then shows.
                    if (connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED) {
                        CircularProgressIndicator()
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // errorMessage takes priority over the state text. For example, ERROR with a
                    // null message shows no spinner, and because only DISCONNECTED has its own
                    // text, it reads "Connecting to room...".
                    Text(
                        text = errorMessage ?: if (connectionState == ConnectionState.DISCONNECTED) "Disconnected" else "Connecting to room...",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // Same exit as the chooser's Cancel: navigation only, with no client cleanup
                    // in the handler.
                    TextButton(onClick = onDisconnect) {
                        Text("Cancel")
                    }
                }
            }

            else -> {
                // Streaming UI - takes full height above control bar
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Video preview area - takes all available space
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(16.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.Black),
                        contentAlignment = Alignment.Center
                    ) {
                        // Screen sharing has no local preview, and localVideoTrack is not read on
                        // this path. Only instruction text is drawn.
                        if (streamSource == StreamSource.SCREEN) {
                            // For screen share, show a placeholder
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    text = "Screen Sharing Active",
                                    color = Color.White,
                                    style = MaterialTheme.typography.headlineSmall
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                Text(
                                    text = "Minimize this app to stream other apps",
                                    color = Color.White.copy(alpha = 0.7f),
                                    textAlign = TextAlign.Center
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "Press Home or swipe up",
                                    color = Color.White.copy(alpha = 0.5f),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        } else {
                            // Camera preview - use SurfaceViewRenderer
                            localVideoTrack?.let { track ->
                                VideoRenderer(
                                    track = track,
                                    eglBaseContext = webrtcClient.value?.getEglBaseContext(),
                                    isScreenShare = false,
                                    modifier = Modifier.fillMaxSize()
                                )
                            } ?: run {
                                // Shown while localVideoTrack is null, until its holder receives a
                                // track. A null webrtcClient also yields a null EGL context, which
                                // VideoRenderer tolerates by skipping init.
                                Text(
                                    text = "Starting camera...",
                                    color = Color.White.copy(alpha = 0.5f)
                                )
                            }
                        }
                    }

                    // Bottom control bar - status and controls stacked vertically
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Status indicator row
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // Status dot
                            Box(
                                modifier = Modifier
                                    .size(12.dp)
                                    .clip(CircleShape)
                                    .background(
                                        when (connectionState) {
                                            // The when has no else branch, so it must list every
                                            // ConnectionState value. CONNECTED and CONNECTING
                                            // share one colour, and DISCONNECTED and ERROR share
                                            // another.
                                            ConnectionState.STREAMING -> Color(0xFF10B981)
                                            ConnectionState.CONNECTED -> Color(0xFFFBBF24)
                                            ConnectionState.CONNECTING -> Color(0xFFFBBF24)
                                            ConnectionState.DISCONNECTED -> Color(0xFFEF4444)
                                            ConnectionState.ERROR -> Color(0xFFEF4444)
                                        }
                                    )
                            )
                            Spacer(modifier = Modifier.width(8.dp))

                            Text(
                                text = when (connectionState) {
                                    // Any source other than SCREEN is labelled "Camera". Only
                                    // CAMERA can actually reach this branch, since NONE never
                                    // does.
                                    ConnectionState.STREAMING -> "Streaming ${if (streamSource == StreamSource.SCREEN) "Screen" else "Camera"}"
                                    ConnectionState.CONNECTED -> "Connected - Starting stream..."
                                    ConnectionState.CONNECTING -> "Connecting..."
                                    ConnectionState.DISCONNECTED -> "Disconnected"
                                    // ERROR shows the message stored in errorMessage and falls
                                    // back to "Error" when it is null.
                                    ConnectionState.ERROR -> errorMessage ?: "Error"
                                },
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        Text(
                            text = "Room: $roomId",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                        )

                        Spacer(modifier = Modifier.height(24.dp))

                        // Controls
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Switch camera (only for camera source)
                            if (streamSource == StreamSource.CAMERA) {
                                // The switch button appears only for the camera source. Its safe
                                // call does nothing if the client has already been cleared.
                                OutlinedButton(
                                    onClick = { webrtcClient.value?.switchCamera() }
                                ) {
                                    Text("🔄")
                                }
                            }

                            // Virtual camera toggle
                            if (isVirtualCameraAvailable) {
                                // The command depends on the current isVirtualCameraActive: it
                                // sends {"type":"vc-stop"} while the flag is active and
                                // {"type":"vc-start"} otherwise. The handler never writes the flag
                                // itself, so the label and colours change only when the RTC
                                // listener updates that holder.
                                OutlinedButton(
                                    onClick = {
                                        val cmd = if (isVirtualCameraActive) "vc-stop" else "vc-start"
                                        val message = """{"type":"$cmd"}"""
                                        val client = webrtcClient.value
                                        if (client != null) {
                                            // sendDataChannelMessage reports success as a Boolean.
                                            // A false result is logged together with the message
                                            // and shown to the user as a short toast.
                                            val sent = client.sendDataChannelMessage(message)
                                            android.util.Log.d("StreamingScreen", "VC button: sent=$sent, message=$message")
                                            if (!sent) {
                                                android.widget.Toast.makeText(
                                                    context,
                                                    "Data channel not ready",
                                                    android.widget.Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        } else {
                                            // The client becomes null after Disconnect nulls the
                                            // holder, or if it was never created. In that case
                                            // nothing is sent, and the user sees "Not connected".
                                            android.util.Log.e("StreamingScreen", "VC button: webrtcClient is null")
                                            android.widget.Toast.makeText(
                                                context,
                                                "Not connected",
                                                android.widget.Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    },
                                    colors = if (isVirtualCameraActive) {
                                        // The custom colours apply only while the flag is active;
                                        // otherwise the default outlined colours are used.
                                        ButtonDefaults.outlinedButtonColors(
                                            containerColor = Color(0xFF065F46),
                                            contentColor = Color(0xFF6EE7B7)
                                        )
                                    } else {
                                        ButtonDefaults.outlinedButtonColors()
                                    }
                                ) {
                                    Text(
                                        text = if (isVirtualCameraActive) "VC Active" else "Virtual Cam"
                                    )
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        // Disconnect
                        Button(
                            onClick = {
                                // Capture local references before nulling state
                                val sc = signalingClient.value
                                val wc = webrtcClient.value
                                signalingClient.value = null
                                webrtcClient.value = null
                                // Stop the foreground service and clear its shared state
                                StreamingService.stopService(context)
                                StreamingService.clearState()
                                // Close the clients on a background thread
                                // in a scope of their own, as onDisconnect() cancels this screen's scope
                                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                                    // The holders were nulled first and their old values copied
                                    // into sc and wc. releaseClients therefore gets the live
                                    // clients, while the dispose effect reading the holders later
                                    // finds null. The work runs on IO in a fresh SupervisorJob
                                    // scope, so it continues after onDisconnect() cancels this
                                    // composition.
                                    releaseClients(sc, wc)
                                }
                                // Navigate away immediately
                                onDisconnect()
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error
                            )
                        ) {
                            Text("Disconnect")
                        }
                    }
                }
            }
        }
    }
}

// Helper composable for video rendering using SurfaceViewRenderer
@Composable
private fun VideoRenderer(
    track: VideoTrack,
    eglBaseContext: EglBase.Context?,
    isScreenShare: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The factory runs once per view. It mirrors the image unless it is a screen share, enables
    // the hardware scaler, calls init only when an EGL context is present and then attaches the
    // view as a sink of the track. There is no update block, so the view stays bound to the track
    // it was created with. onRelease removes the sink before calling release(), so frames stop
    // arriving before the renderer frees its resources.
    AndroidView(
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                // Set mirror state - mirror camera, not screen share
                setMirror(!isScreenShare)
                // Enable hardware scaling
                setEnableHardwareScaler(true)

                // Initialize with shared EglBase context
                eglBaseContext?.let { init(it, null) }

                // Add video track sink
                track.addSink(this)
            }
        },
        modifier = modifier,
        onRelease = { renderer ->
            track.removeSink(renderer)
            renderer.release()
        }
    )
}
