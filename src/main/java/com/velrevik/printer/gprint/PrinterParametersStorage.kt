/*
 * Stores the fields of PrinterParameters in the private "printer_settings" preferences and
 * rebuilds a new object from them on each load. Saving uses apply, so the write finishes
 * asynchronously. Before anything is saved, load returns an empty address and port type 4, which
 * checkPortParameters rejects. A saved open state of true makes connectToDevice skip opening until
 * that flag is saved as false.
 */
package com.velrevik.printer.gprint

import android.content.Context
import android.content.SharedPreferences
import com.velrevik.printer.gprint.io.PrinterParameters

class PrinterParametersStorage(
	private val context: Context
) {
	private val preferences by lazy { context.getSharedPreferences(PRINTER_SETTINGS, Context.MODE_PRIVATE) }

	fun saveParameters(printerParameters: PrinterParameters) {
		preferences.edit()
			.putString(USB_NAME, printerParameters.usbDeviceName)
			.putString(BLUETOOTH_ADDRESS, printerParameters.bluetoothAddr)
			.putBoolean(BLUETOOTH_PAIRED, printerParameters.isPairedDevaice)
			.putInt(PORT_TYPE, printerParameters.portType)
			.putBoolean(OPEN_STATE, printerParameters.isPortOpen)
			.apply()
	}

	fun loadParameters(): PrinterParameters {
		val result = PrinterParameters()
		result.usbDeviceName = preferences.getString(USB_NAME, null)
		result.bluetoothAddr = preferences.getString(BLUETOOTH_ADDRESS, "")
		result.setPortOpenState(preferences.getBoolean(OPEN_STATE, false))
		result.portType = preferences.getInt(PORT_TYPE, 4)
		// The paired flag defaults to true when nothing has been stored.
		result.setPairedDevaice(preferences.getBoolean(BLUETOOTH_PAIRED, true))
		return result
	}

	private companion object {
		const val PRINTER_SETTINGS = "printer_settings"
		const val USB_NAME = "usb_name"
		const val BLUETOOTH_ADDRESS = "bluetooth_address"
		const val BLUETOOTH_PAIRED = "bluetooth_paired"
		const val PORT_TYPE = "port_type"
		const val OPEN_STATE = "open_state"
	}
}
