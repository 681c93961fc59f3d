/*
 * Checks the first start of the app. MainActivity shows that no printer is found and the device is
 * unregistered, then starts NotificationRunnerService. When run, that service posts an ongoing
 * notification and goes to the foreground with it. The service is built from the intent
 * MainActivity started, so its target class is checked too.
 */
package ru.velrevik.boxprinter.application

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.velrevik.boxprinter.R

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsStatusScreenAndOngoingNotification() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Runs the work MainActivity posted during setup before the status texts are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(app.getString(R.string.not_found), activity.findViewById<TextView>(R.id.printer_connection_status).text)
        assertEquals(app.getString(R.string.auth_unregister), activity.findViewById<TextView>(R.id.device_registration_status).text)

        val service = shadowOf(app).nextStartedService
        assertEquals(NotificationRunnerService::class.java.name, service.component!!.className)
        // Robolectric does not run started services on its own, so the service is created and
        // given one start command here.
        val runner = Robolectric.buildService(NotificationRunnerService::class.java, service).create().startCommand(0, 1).get()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertTrue(notifications.any { it.flags and Notification.FLAG_ONGOING_EVENT != 0 })
        // A foreground notification id of 0 would mean the service never went to the foreground.
        assertNotEquals(0, shadowOf(runner).lastForegroundNotificationId)
        // The foreground notification's content intent must be an immutable PendingIntent.
        assertTrue(shadowOf(shadowOf(runner).lastForegroundNotification.contentIntent).isImmutable)
    }
}
