// The start: runs the app under Robolectric from MainActivity, with the phone, the signaling server
// and the desktop stand-ins, all in this process. The QR code (-Dqr: its text or an image file; the
// room "demo" on the stand-in server by default) is shown to the camera until the camera permission
// is granted and the code read; then each tap of -Dtaps, in order: a button's text, or "allow" /
// "deny" for the screen-capture consent. After each step the phone prints the texts on the screen
// and writes a screenshot to target/phone/.
package stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.sybelio.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.Camera2Capturer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = SignalingServer(Integer.getInteger("signaling.port", 0)).startAndWait()
        val serverUrl = "ws://localhost:${server.port}"
        val desktop = Desktop(serverUrl, "demo")
        val phone = Phone(rule)
        val qr = System.getProperty("qr") ?: """{"roomId":"demo","serverUrl":"$serverUrl"}"""
        if (File(qr).isFile) System.setProperty("phone.camera", File(qr).absolutePath) else phone.showQr(qr)
        val steps = listOf("start", "Grant Permission") + System.getProperty("taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { index, step ->
            when (step) {
                "start" -> phone.settle(3000)
                "Grant Permission" -> phone.tap(step).also { System.clearProperty("phone.camera") }
                "allow", "deny" -> phone.answerConsent(step == "allow")
                else -> phone.tap(step)
            }
            phone.settle()
            println("phone [$step]: " + phone.texts().joinToString(" | ") + " (camera: ${Camera2Capturer.openCamera})")
            phone.screenshot(File("target/phone/$index-${step.filter { it.isLetterOrDigit() }}.png"))
        }
        desktop.close()
        server.stop()
    }
}
