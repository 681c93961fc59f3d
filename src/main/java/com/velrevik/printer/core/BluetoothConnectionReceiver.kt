package com.velrevik.printer.core

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.velrevik.printer.core.entity.ServiceCommand

/**
 * Follows BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED. A device connecting asks the service to
 * connect, one disconnecting asks it to reconnect; the current state's handler decides what
 * happens.
 */
fun createBluetoothConnectionReceiver(service: PrintService): BroadcastReceiver =
    object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_CONNECTED -> {
                    service.logger.info("Bluetooth device connected")
                    service.commandHandler(ServiceCommand.ConnectToDriverCommand)
                }
                BluetoothAdapter.STATE_DISCONNECTED -> {
                    service.logger.info("Bluetooth device disconnected")
                    service.commandHandler(ServiceCommand.ReconnectToDriverCommand)
                }
            }
        }
    }
