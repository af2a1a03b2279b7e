// Stand-in for the phone itself under Robolectric: it grants the permissions that the app asks for as
// a user would, shows an image to the camera stand-in, taps buttons named by their text, accepts or
// refuses the screen-capture consent, runs the services that the app starts as Android would, and
// reads the texts on the screen and writes screenshots of it.
package stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import app.sybelio.MainActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class Phone(private val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    private val app get() = RuntimeEnvironment.getApplication()
    private var answered: Any? = null

    /** Puts a QR code of this text in front of the camera. */
    fun showQr(text: String) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        val file = File("target/phone/qr.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("phone.camera", file.absolutePath)
    }

    /** Lets the app run for a while, granting what it asks for and running the services it starts. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            rule.waitForIdle()
            serve()
            Thread.sleep(50)
            rule.mainClock.advanceTimeBy(50)
        }
        rule.waitForIdle()
    }

    fun waitFor(text: String, millis: Long = 10_000) = rule.waitUntil(millis) {
        serve()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun tap(text: String) {
        waitFor(text)
        rule.onNodeWithText(text, substring = true).performClick()
        settle()
    }

    /** Answers the screen-capture consent dialog that the app opened. */
    fun answerConsent(accept: Boolean) {
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent("consent"))
        settle()
    }

    /** Does what the phone does beside the app: answers permission requests and runs started services. */
    private fun serve() {
        grantRequestedPermissions()
        runStartedServices()
    }

    private fun grantRequestedPermissions() {
        val request = shadowOf(rule.activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The permission dialog covers the activity: it pauses, and resumes once answered.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<Service>
            // Each start builds and creates a new service instance with startId 1, where Android
            // reuses a running service and counts startIds up.
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
        }
    }

    fun texts(): List<String> {
        fun collect(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { collect(it) }
        return collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    fun screenshot(file: File) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
