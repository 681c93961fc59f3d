/*
 * Bridges the device-search callback to the driver. When a device is found, its address goes into
 * the driver's parameters and a connection starts on a new thread. When none is found, a failed
 * connection is reported through the driver's listener.
 */
package com.velrevik.printer.gprint

import com.velrevik.driver.R
import com.velrevik.printer.gprint.callback.BluetoothDeviceCallback

import java.net.ConnectException

internal class BluetoothDeviceCallbackImpl(private val driver: GPrintDriver) :
    BluetoothDeviceCallback {

    override fun onDeviceReady(address: String) {
        // Try to connect to printer device
        Thread {
            // The address and the paired flag are written into the shared driver parameters before
            // connecting, because connectToDevice is passed that same object.
            driver.mPrinterParam.bluetoothAddr = address
            driver.mPrinterParam.isPairedDevaice = true
            driver.helper.connectToDevice(
                driver.mPrinterParam,
                driver.mDevice,
                driver.handler
            )
        }.start()
    }

    override fun onNoDeviceFound() {
        showToast(driver.context, R.string.printer_no_found, true)
        driver.connectionListener.onConnectionChanged(
            false,
            ConnectException("Printer not detected")
        )
    }
}
