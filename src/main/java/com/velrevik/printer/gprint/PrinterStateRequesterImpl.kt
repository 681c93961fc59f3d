/*
 * Queries the printer's status by sending a fixed command and reading one reply byte from the
 * device's receive queue. A port that is not connected or a send that fails closes the port and
 * gives OFFLINE. No reply within the timeout gives TIMEOUT, and a reply is decoded bit by bit.
 */
package com.velrevik.printer.gprint

import com.velrevik.printer.gprint.command.GpCom
import com.velrevik.printer.gprint.io.GpDevice

class PrinterStateRequesterImpl(
    private val gpDevice: GpDevice
) : PrinterStateRequester {

    /**
     * Total wait for a reply, checked every 100 ms, so about 30 polls at most.
     */
    private val timeoutMillis = 3000

    // Status request command: ESC ! ? CR LF
    private val bytesDataRequestState =  byteArrayOf(
        0x1B.toByte(),
        0x21.toByte(),
        0x3F.toByte(),
        0x0D.toByte(),
        0x0A.toByte()
    )

    override fun requestPrinterState(): GpCom.PrinterState {
        // Any connect state other than STATE_CONNECTED closes the port and reports OFFLINE.
        if (gpDevice.connectState != GpDevice.STATE_CONNECTED) {
            gpDevice.closePort()
            return GpCom.PrinterState.OFFLINE
        }
        gpDevice.forceReadyState()
        // Each call sends a fresh copy, so the template array itself is never handed to the
        // device.
        val request = ByteArray(bytesDataRequestState.size)
        System.arraycopy(bytesDataRequestState, 0, request, 0, bytesDataRequestState.size)
        // Clears stale bytes so that an earlier byte cannot be read as the reply to this request.
        gpDevice.mReceiveQueue.clear()
        val errorCode = gpDevice.sendDataImmediately(request)
        if (errorCode != GpCom.ErrorCode.SUCCESS) {
            gpDevice.closePort()
            return GpCom.PrinterState.OFFLINE
        }
        val waitUntil = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < waitUntil && gpDevice.mReceiveQueue.size <= 0) {
            Thread.sleep(100)
        }
        val statusByte = gpDevice.mReceiveQueue.poll()
        if (statusByte != null) {
            // Bits are tested in a fixed order and the first match wins: 0x03 gives COVER_OPEN,
            // while 0x08, which no branch tests, gives ERROR.
            return when {
                statusByte.toInt() == 0 -> GpCom.PrinterState.READY
                (statusByte.toInt() and 1) > 0 -> GpCom.PrinterState.COVER_OPEN
                (statusByte.toInt() and 2) > 0 -> GpCom.PrinterState.PAPER_JAM
                (statusByte.toInt() and 4) > 0 -> GpCom.PrinterState.PAPER_ERROR
                (statusByte.toInt() and 0x10) > 0 -> GpCom.PrinterState.PAUSE
                (statusByte.toInt() and 0x20) > 0 -> GpCom.PrinterState.PRINTING
                else -> GpCom.PrinterState.ERROR
            }
        }
        // Reached only when no byte arrived before the deadline.
        return GpCom.PrinterState.TIMEOUT
    }
}
