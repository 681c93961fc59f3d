/*
 * Moves TaskStatus values between components through LocalBroadcastManager. publishTaskStatue
 * sends a status as a Serializable extra on TASK_STATUS_ACTION, and taskStatuses turns those
 * broadcasts into an Observable.
 */
package com.velrevik.printer.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.Observable

/**
 * Task statuses go from PrintService to its listeners as local broadcasts.
 */
object StatusChanelBroadcastApi {
    const val TASK_STATUS_ACTION = "TASK_STATUS_ACTION"
    const val TASK_STATUS = "TASK_STATUS"

    fun publishTaskStatue(context: Context, status: TaskStatus) {
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent(TASK_STATUS_ACTION).putExtra(TASK_STATUS, status))
    }

    /**
     * Emits every published status on the main thread while subscribed. Disposing unregisters the
     * receiver.
     */
    fun taskStatuses(context: Context): Observable<TaskStatus> = Observable.create { emitter ->
        val receiver = object : BroadcastReceiver() {
            // An intent without a TaskStatus extra is skipped rather than ending the stream.
            override fun onReceive(context: Context, intent: Intent) {
                (intent.getSerializableExtra(TASK_STATUS) as? TaskStatus)?.let { emitter.onNext(it) }
            }
        }
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        // Each subscription registers its own receiver, so every subscriber sees every status
        // published after it subscribes.
        broadcastManager.registerReceiver(receiver, IntentFilter(TASK_STATUS_ACTION))
        emitter.setCancellable { broadcastManager.unregisterReceiver(receiver) }
    }
}
