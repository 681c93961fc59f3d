/*
 * A foreground service that keeps the process running behind an ongoing notification. Injection
 * happens at construction. onCreate creates the notification channel, posts the notification and
 * promotes the service to the foreground. Start commands do no further work, and binding is not
 * supported.
 */
package ru.velrevik.boxprinter.application

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import javax.inject.Inject
import ru.velrevik.boxprinter.R
import ru.velrevik.boxprinter.domain.LabelPrinterService
import ru.velrevik.boxprinter.infrastructure.NotificationUtil

class NotificationRunnerService : Service() {
    init {
        PackApp.instance.appComponent.inject(this)
    }

    @Inject
    lateinit var service: LabelPrinterService

    companion object {
        // Not 0, which startForeground refuses, and not PrintService's 1.
        const val NOTIFICATION_ID = 2
        const val NOTIFICATION_CHANNEL_ID = "box_printer"
        const val NOTIFICATION_CHANNEL_NAME = "Box printer"

        fun createIntent(context: Context) = Intent(context, NotificationRunnerService::class.java)
    }

    override fun onCreate() {
        super.onCreate()

        NotificationUtil.initChannels(NotificationUtil.getNotificationManager(this), NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, "")
        showNotification()
    }



    private fun showNotification() {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for pending
        // intents on Android 12 and later.
        val notification = NotificationUtil.getNotificationBuilder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(PendingIntent.getActivity(
                        this,
                        0,
                        Intent(this, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setContentTitle(getString(R.string.app_name) + " running 🖨")
                .build()

        // Plain assignment leaves only the ongoing flag, which stops the user from swiping the
        // notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT
        NotificationUtil.getNotificationManager(this).notify(NOTIFICATION_ID, notification)
        // Uses the same id as notify above, so the foreground notification replaces that one
        // instead of adding a second.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service killed by the system is not recreated on its own; PackApp.onCreate starts it
        // again when the process next starts.
        return START_NOT_STICKY
    }
}
