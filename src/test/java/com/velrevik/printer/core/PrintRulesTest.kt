/*
 * Unit tests, without an activity, for two print rules: how PrinterStateRequesterImpl turns a
 * status byte into a PrinterState, and which commands CommandBuffer hands out. AnsweringDevice is
 * a GpDevice subclass that queues a fixed byte as the printer's answer whenever data is sent.
 */
package com.velrevik.printer.core

import com.velrevik.printer.core.entity.ServiceCommand.PrintPictureCommand
import com.velrevik.printer.coreapi.PrintParams
import com.velrevik.printer.gprint.PrinterStateRequesterImpl
import com.velrevik.printer.gprint.command.GpCom
import com.velrevik.printer.gprint.command.GpCom.PrinterState.COVER_OPEN
import com.velrevik.printer.gprint.command.GpCom.PrinterState.ERROR
import com.velrevik.printer.gprint.command.GpCom.PrinterState.OFFLINE
import com.velrevik.printer.gprint.command.GpCom.PrinterState.PAPER_ERROR
import com.velrevik.printer.gprint.command.GpCom.PrinterState.PAPER_JAM
import com.velrevik.printer.gprint.command.GpCom.PrinterState.PAUSE
import com.velrevik.printer.gprint.command.GpCom.PrinterState.PRINTING
import com.velrevik.printer.gprint.command.GpCom.PrinterState.READY
import com.velrevik.printer.gprint.io.GpDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.slf4j.helpers.NOPLogger
import ru.velrevik.boxprinter.application.entity.StickerEntity

class PrintRulesTest {
    /** A connected port whose printer answers each status request with [reply]. */
    private class AnsweringDevice(private val reply: Int?, private val state: Int = 3) : GpDevice() {
        /**
         * The default 3 is the state these tests treat as connected. With state 0, a READY byte
         * still gives OFFLINE.
         */
        override fun getConnectState() = state
        override fun closePort() = Unit
        override fun sendDataImmediately(data: ByteArray): GpCom.ErrorCode {
            // The reply is queued for the requester to read. A null reply leaves the queue empty.
            reply?.let { mReceiveQueue.offer(it.toByte()) }
            return GpCom.ErrorCode.SUCCESS
        }
    }

    @Test
    fun statusByteMapsToPrinterStateFirstBitFirst() {
        // Lower bits win: 3 has bits 0 and 1 and gives COVER_OPEN, and 6 has bits 1 and 2 and
        // gives PAPER_JAM. 0x08, 0x40 and 0x80 each give ERROR.
        val expected = mapOf(0 to READY, 1 to COVER_OPEN, 3 to COVER_OPEN, 2 to PAPER_JAM, 6 to PAPER_JAM,
            4 to PAPER_ERROR, 0x10 to PAUSE, 0x20 to PRINTING, 0x08 to ERROR, 0x40 to ERROR, 0x80 to ERROR)
        assertEquals(expected, expected.mapValues { PrinterStateRequesterImpl(AnsweringDevice(it.key)).requestPrinterState() })
        assertEquals(OFFLINE, PrinterStateRequesterImpl(AnsweringDevice(0, state = 0)).requestPrinterState())
    }

    @Test
    fun bufferHandsOutLiveCommandsOldestFirstOnceEach() {
        val buffer = CommandBuffer(NOPLogger.NOP_LOGGER)
        val now = System.currentTimeMillis()
        val payload = StickerEntity("1", 1, "", 1, "", null, "", 1, "")
        fun add(id: String, minutes: Long) =
            buffer.addCommand(PrintPictureCommand(payload, PrintParams(90F), 1, id, now + minutes * 60_000))
        // Timestamps are relative to now. The command at -16 minutes is too old and the one at +61
        // is too far ahead, so both are dropped, and the repeated "first" is not handed out again.
        add("older than 15 minutes", -16)
        add("first", -14)
        add("an hour ahead", 61)
        add("second", 59)
        add("third", 0)
        add("first", 0)

        // Extraction stops at the first null, so the list holds every live command. "second" (+59
        // min) comes out before "third" (0 min), so the order follows when commands were added,
        // not their timestamps.
        val handedOut = generateSequence { buffer.extractFirstActualCommend() }.toList()
        assertEquals(listOf("first", "second", "third"), handedOut.map { it.stickerId })
        // The "first" that is kept is the earlier one added, with its -14 minute timestamp.
        assertEquals(now - 14 * 60_000, handedOut[0].storeTimestamp)
    }
}
