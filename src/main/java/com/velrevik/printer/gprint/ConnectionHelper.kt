/*
 * Finds nearby printers over Bluetooth and opens a device port. getBtAddress registers a scan
 * receiver, records it in the shared receivers list and restarts discovery. The receiver forwards
 * the addresses of devices that GPrintDriver.isGpPrinter accepts and, when discovery finishes,
 * unregisters itself and removes itself from that list. The list therefore shows which receivers
 * are still registered to whoever holds it.
 */
package com.velrevik.printer.gprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import com.velrevik.printer.gprint.callback.BluetoothDeviceCallback
import com.velrevik.printer.gprint.io.GpDevice
import com.velrevik.printer.gprint.io.PrinterParameters

internal class ConnectionHelper(
	private val context: Context,
	private val receivers: MutableList<BroadcastReceiver>
) {
	/**
	 * Holds only the latest scan's receiver; receivers from earlier scans stay registered until
	 * their own finished broadcast arrives.
	 */
	private lateinit var receiver: BroadcastReceiver

	fun getBtAddress(callback: BluetoothDeviceCallback) {
		scanBluetoothDevices(callback)
	}

	private fun scanBluetoothDevices(callback: BluetoothDeviceCallback) {
		val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)

		val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
		receiver = BluetoothScanBroadcastReceiver(defaultAdapter, callback)
		// Registered before discovery starts so that no ACTION_FOUND from this scan is missed.
		context.registerReceiver(receiver, filter)
		receivers.add(receiver)
		// A scan that is already running is cancelled and started again, so this receiver sees a
		// complete discovery.
		if (defaultAdapter.isDiscovering) {
			defaultAdapter.cancelDiscovery()
		}
		defaultAdapter.startDiscovery()
	}

	private inner class BluetoothScanBroadcastReceiver(
		private val adapter: BluetoothAdapter,
		private val callback: BluetoothDeviceCallback
	) : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			when (intent.action) {
				BluetoothDevice.ACTION_FOUND -> {
					val device = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
					// Runs once per matching ACTION_FOUND broadcast, so a single scan can call
					// onDeviceReady several times.
					if (GPrintDriver.isGpPrinter(device?.name))
						callback.onDeviceReady(device?.address)
				}
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
					// Each scan's receiver unregisters itself. Checking the list keeps a repeated
					// finished broadcast from unregistering twice, which would throw
					// IllegalArgumentException.
					if (receivers.contains(this)) {
						context.unregisterReceiver(this)
						receivers.remove(this)
						adapter.cancelDiscovery()
					}
				}
			}
		}
	}

	/**
	 * Adds to the list passed in, which need not be the constructor's list; the receiver hears ACL
	 * disconnects and adapter state changes.
	 */
	fun registerBluetoothCloseBroadcast(receiver: BroadcastReceiver, receivers: MutableList<BroadcastReceiver>) {
		val filter = IntentFilter()
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
		context.registerReceiver(receiver, filter)
		receivers.add(receiver)
	}

	/**
	 * Does nothing if the port is already marked open or checkPortParameters rejects the
	 * parameters. Otherwise the port is closed before it is reopened, so openPort starts from a
	 * closed device.
	 */
	fun connectToDevice(printerParameters: PrinterParameters, device: GpDevice, handler: Handler?) {
		if (!printerParameters.isPortOpen)
			if (PrintUtils.checkPortParameters(printerParameters)) {
				device.closePort()
				device.openPort(printerParameters, handler)
			}
	}
}
