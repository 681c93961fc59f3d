/*
 * Notification setup helpers. getNotificationBuilder presets public lockscreen visibility, the
 * launcher icon, an accent color and maximum priority. getNotificationManager looks up the system
 * service. On Android O and later, the channel id given to the builder must first be created with
 * initChannels.
 */
package ru.velrevik.boxprinter.infrastructure

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import ru.velrevik.boxprinter.R

object NotificationUtil {

    fun getNotificationBuilder(context: Context, chanelId: String): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, chanelId)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(false)
            .setColor(Color.parseColor("#FF6900"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
    }

    fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun initChannels(
        notificationManage: NotificationManager,
        chanelId: String,
        chanelName: String,
        chanelDescription: String
    ) {
        // Notification channels only exist from API 26 (O), so earlier versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val channel = NotificationChannel(
            /* id = */ chanelId,
            /* name = */ chanelName,
            /* importance = */ NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = chanelDescription
        channel.enableLights(false)
        channel.enableVibration(false)
        channel.lightColor = Color.parseColor("#FF6900")
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        // High importance with no sound, vibration or lights lets the notification pop up
        // silently.
        channel.setSound(null, null)

        // If a channel with this id already exists, the system keeps its earlier settings, such as
        // sound and lights.
        notificationManage.createNotificationChannel(channel)
    }
}
