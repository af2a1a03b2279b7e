package app.sybelio

import android.graphics.BitmapFactory
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.sybelio.service.StreamingService
import app.sybelio.ui.parseQRValue
import app.sybelio.webrtc.SignalingClient
import app.sybelio.webrtc.WebRTCClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.Camera2Capturer
import stubs.Desktop
import stubs.Phone
import stubs.SignalingServer
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val phone = Phone(rule)
    private val server = SignalingServer(0).startAndWait()
    private val serverUrl = "ws://localhost:${server.port}"
    private val desktops = mutableListOf<Desktop>()

    @After
    fun tearDown() {
        desktops.forEach { it.close() }
        server.stop()
    }

    private fun desktop(offerOnJoin: Boolean = true) = Desktop(serverUrl, "demo", offerOnJoin).also {
        desktops += it
        // Desktop logs every signaling message it gets, so a non-empty list means the server has
        // sent it at least one message.
        waitUntil { it.received.isNotEmpty() }
    }

    private fun scan(code: String = """{"roomId":"demo","serverUrl":"$serverUrl"}""") {
        phone.showQr(code)
        phone.tap("Grant Permission")
        System.clearProperty("phone.camera")
    }

    private fun streamCamera(desktop: Desktop) {
        scan()
        phone.tap("Stream Camera")
        phone.waitFor("Streaming Camera")
        // track video0 is the phone's video track reaching the desktop, and connection-established
        // is the message that sendConnectionEstablished produces.
        waitUntil { desktop.received.containsAll(listOf("track video0", "signaling connection-established")) }
    }

    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
        phone.settle(100)
        condition()
    }

    @Test
    fun startShowsTheScannerAndAsksForTheCamera() {
        phone.waitFor(rule.activity.getString(R.string.scan_qr_title))
        phone.waitFor(rule.activity.getString(R.string.camera_permission_required))
        val screenshot = File("target/phone/scanner.png").also { phone.screenshot(it) }
        // Pixel (4, 4) sits in the Column's padding, which background paints because it comes
        // before padding, so it shows the theme's background colour.
        assertEquals(0xFF0F0F0F.toInt(), BitmapFactory.decodeFile(screenshot.path).getPixel(4, 4))
        rule.onNodeWithText("Grant Permission").performClick()
        assertEquals(listOf("android.permission.CAMERA"), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun qrValuesAreParsedByTheirRules() {
        assertEquals("r", parseQRValue("""{"roomId":"r","serverUrl":"ws://s"}""")?.roomId)
        assertNull(parseQRValue("room r"))
        assertNull(parseQRValue("""{"roomId":"r"}"""))
        assertNull(parseQRValue("""{"roomId":" ","serverUrl":"ws://s"}"""))
    }

    @Test
    fun anInvalidCodeLeavesTheScannerScanning() {
        desktop()
        // The code lacks serverUrl, so parseQRValue rejects it and the title is still showing
        // after settling.
        scan("""{"roomId":"demo"}""")
        phone.settle()
        assertTrue(phone.texts().contains(rule.activity.getString(R.string.scan_qr_title)))
    }

    @Test
    fun aValidCodeJoinsTheRoomAndCancelGoesBack() {
        desktop()
        scan()
        phone.waitFor("Select Stream Source")
        phone.tap("Cancel")
        phone.waitFor(rule.activity.getString(R.string.scan_qr_title))
    }

    @Test
    fun aFullRoomShowsTheServersError() {
        // Two desktops join demo before the phone, and the test expects the server's error text on
        // screen with no spinner left running.
        desktop()
        desktop()
        scan()
        phone.waitFor("Room is full")
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
    }

    @Test
    fun aPeerThatLeavesShowsDisconnected() {
        val desktop = desktop()
        streamCamera(desktop)
        desktop.close()
        phone.waitFor("Disconnected")
    }

    @Test
    fun aHeldOfferIsAnsweredOnceTheCameraIsChosen() = streamCamera(desktop())

    @Test
    fun aLiveOfferIsAnsweredAndTheCameraSwitches() {
        val desktop = desktop(offerOnJoin = false)
        scan()
        phone.tap("Stream Camera")
        desktop.offer()
        phone.waitFor("Streaming Camera")
        assertEquals("front", Camera2Capturer.openCamera)
        phone.tap("🔄")
        assertEquals("back", Camera2Capturer.openCamera)
    }

    @Test
    fun theVirtualCameraIsStartedAndStoppedOverTheDataChannel() {
        val desktop = desktop()
        streamCamera(desktop)
        phone.tap("Virtual Cam")
        phone.waitFor("VC Active")
        phone.tap("VC Active")
        phone.waitFor("Virtual Cam")
        // Desktop logs each data-channel message as "data" plus its text, and answers vc-start and
        // vc-stop with a vc-status.
        assertTrue(desktop.received.containsAll(listOf("""data {"type":"vc-start"}""", """data {"type":"vc-stop"}""")))
    }

    @Test
    fun noMessageIsSentBeforeTheDataChannelOpens() {
        // Every listener call returns null, which is fine since all WebRTCListener methods return
        // Unit.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebRTCClient.WebRTCListener::class.java)) { _, _, _ -> null }
        val client = WebRTCClient(rule.activity, listener as WebRTCClient.WebRTCListener)
        client.initialize()
        client.createPeerConnection()
        // No remote side ever opens a channel, so dataChannel is still null and the send is
        // refused.
        assertFalse(client.sendDataChannelMessage("""{"type":"vc-start"}"""))
    }

    @Test
    fun disconnectStopsTheServiceReleasesTheClientsAndGoesBack() {
        val desktop = desktop()
        streamCamera(desktop)
        phone.tap("Disconnect")
        phone.waitFor(rule.activity.getString(R.string.scan_qr_title))
        // Waits both for the server's peer-disconnected to reach the desktop and for the capture's
        // camera to be closed.
        waitUntil { desktop.received.contains("signaling peer-disconnected") && Camera2Capturer.openCamera == null }
        // Robolectric records stopService calls, so the next stopped service must be
        // StreamingService.
        val stopped = shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService
        assertEquals(StreamingService::class.java.name, stopped.component?.className)
    }

    @Test
    fun theScreenIsStreamedOnConsent() {
        val desktop = desktop()
        scan()
        phone.tap("Stream Screen")
        phone.answerConsent(true)
        phone.waitFor("Streaming Screen")
        waitUntil { desktop.received.contains("track video0") }
    }

    @Test
    fun aRefusedConsentKeepsTheChooser() {
        desktop()
        scan()
        phone.tap("Stream Screen")
        phone.answerConsent(false)
        phone.waitFor("Select Stream Source")
    }

    @Test
    fun signalingMessagesMapToTheirListenerCalls() {
        val calls = mutableListOf<String>()
        // The proxy records each call as its name plus its arguments; args is null for calls
        // without any, hence orEmpty.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SignalingClient.SignalingListener::class.java)) { _, method, args ->
            calls += method.name + args.orEmpty().toList()
            null
        }
        val client = SignalingClient(serverUrl, "demo", listener as SignalingClient.SignalingListener)
        client.handleMessage("""{"type":"answer","sdp":"s"}""")
        client.handleMessage("""{"type":"ice-candidate","candidate":"c","sdpMid":null,"sdpMLineIndex":1}""")
        client.handleMessage("""{"type":"error"}""")
        client.handleMessage("""{"type":"unknown"}""")
        // Only three calls: the unknown type matches no branch, and the error without a message
        // gets the default.
        assertEquals(listOf("onAnswer[s, answer]", "onIceCandidate[c, null, 1]", "onError[Error]"), calls)
    }
}
