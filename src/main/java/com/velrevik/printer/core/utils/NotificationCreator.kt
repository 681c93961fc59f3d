/*
 * Builds a high-priority notification with a resource title and the message as expanded text, plus
 * a full-screen intent, on a fixed channel that must exist before posting on Android 8 and later.
 */
package com.velrevik.printer.core.utils

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.velrevik.printer.core.R

class NotificationCreator(private val context: Context) {

    fun getStickyNotification(message: String, icon: Int): Notification {
        // Empty intent with request code 0; FLAG_IMMUTABLE is required on Android 12 and later.
        val notificationIntent = Intent()
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setStyle(
            NotificationCompat.BigTextStyle()
                .setBigContentTitle(context.getString(R.string.notification_title))
                .bigText(message)
        )
        builder.setWhen(System.currentTimeMillis())
        builder.setSmallIcon(icon)
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setFullScreenIntent(pendingIntent, true)
        return builder.build()
    }

    companion object {
        /**
         * Channel ID that the notification channel must be registered under.
         */
        const val CHANNEL_ID = "CHANNEL_1"
    }
}
