/*
 * Posts an ongoing notification with the room id and enters the foreground in one of two ways,
 * chosen from the start Intent's extras: startCameraService sends only the room id, while
 * startScreenService adds the capture result code and the grant Intent. The grant then leaves
 * through onScreenCaptureReady, which is process-wide state. It must be set before the screen
 * start and emptied with clearState, and if it is null at that point the grant is dropped.
 */
package app.sybelio.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import app.sybelio.R

/**
 * Foreground service that keeps a camera or screen stream alive; for the screen it hands the
 * capture grant on through onScreenCaptureReady once it runs in the foreground.
 */
class StreamingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists only updates it, so repeating this on each
        // start is allowed.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.streaming_title), NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.streaming_title))
            .setContentText(intent?.getStringExtra(EXTRA_ROOM_ID))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        // Example: a camera start has no data extra, so it takes the plain branch. A screen start
        // also needs result code RESULT_OK (-1), and the default 0 fails that test.
        if (data != null && intent.getIntExtra(EXTRA_RESULT_CODE, 0) == Activity.RESULT_OK) {
            // Recent Android versions require a running media-projection foreground service before
            // a grant is used, which is why the callback fires only after this call.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            onScreenCaptureReady?.invoke(data)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "streaming"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_ROOM_ID = "roomId"
        private const val EXTRA_RESULT_CODE = "resultCode"
        private const val EXTRA_DATA = "data"

        /** Called with the screen-capture grant once the service runs in the foreground. */
        @Volatile
        var onScreenCaptureReady: ((Intent) -> Unit)? = null

        fun startCameraService(context: Context, roomId: String) {
            context.startForegroundService(Intent(context, StreamingService::class.java).putExtra(EXTRA_ROOM_ID, roomId))
        }

        fun startScreenService(context: Context, roomId: String, resultCode: Int, data: Intent) {
            context.startForegroundService(
                Intent(context, StreamingService::class.java)
                    .putExtra(EXTRA_ROOM_ID, roomId)
                    .putExtra(EXTRA_RESULT_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data)
            )
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, StreamingService::class.java))
        }

        fun clearState() {
            onScreenCaptureReady = null
        }
    }
}
