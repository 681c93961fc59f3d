package com.velrevik.printer.zebraprint

import android.graphics.Bitmap
import android.graphics.Color
import com.velrevik.printer.core.PrintContextProvider
import com.velrevik.printer.core.settings.createPrinters
import com.velrevik.printer.coreapi.PrintParams
import com.velrevik.printer.coreapi.PrintSettings
import com.velrevik.printer.gprint.GPrintDriver
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZebraPrintDriverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun labelIsOneHexGraphicFieldOfItsTurnedBlackDots() {
        // 10 x 2 dots: black at (0,0), (9,0), (1,1); (2,1) transparent, which prints white.
        val bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            setPixel(0, 0, Color.BLACK); setPixel(9, 0, Color.BLACK); setPixel(1, 1, Color.BLACK)
            setPixel(2, 1, Color.TRANSPARENT)
        }
        // With no turn, each row packs 10 dots into 2 bytes, high bit first. Row 0 has dots 0 and
        // 9, giving 80 40, and row 1 has dot 1, giving 40 00. That makes 4 bytes in all, 2 per
        // row, and ^PQ carries the count 3.
        assertEquals("^XA^PW10^LL2^FO0,0^GFA,4,4,2,80404000^FS^PQ3^XZ", sent(bitmap, 0F, 3))
        // Turned by 90, the label is 2 dots wide and 10 long, one byte per row. Dot (0,0) moves to
        // row 0 column 1 (40), (1,1) to row 1 column 0 (80) and (9,0) to row 9 column 1 (40); the
        // other seven rows are blank.
        assertEquals("^XA^PW2^LL10^FO0,0^GFA,10,10,1,4080" + "00".repeat(7) + "40^FS^PQ1^XZ", sent(bitmap, 90F, 1))
    }

    @Test
    fun everyPrinterTheSettingsOfferGetsItsOwnDriver() {
        // The app's Application must implement PrintContextProvider for this cast to succeed.
        val provider = (app as PrintContextProvider).printContext().driverFactoryProvider
        // The expected classes are listed in the order createPrinters returns the printers.
        assertEquals(listOf(GPrintDriver::class.java, ZebraPrintDriver::class.java),
            createPrinters().map { provider.getDriver(it.printerName, app, "127.0.0.1").javaClass })
    }

    /** What the driver sends to the printer on 127.0.0.1:9100 for one label. */
    private fun sent(bitmap: Bitmap, rotation: Float, count: Int): String =
        ServerSocket().use { server ->
            server.reuseAddress = true
            // reuseAddress lets each call bind port 9100 again while an earlier connection on it
            // is still closing.
            server.bind(InetSocketAddress("127.0.0.1", 9100))
            // Accepting runs on another thread so the driver's connect below can complete;
            // readBytes returns only once the driver closes its side.
            val received = CompletableFuture.supplyAsync { server.accept().use { it.getInputStream().readBytes() } }
            // single() requires the print flow to emit exactly one value, and runBlocking waits
            // for it before the received bytes are read.
            runBlocking { ZebraPrintDriver("127.0.0.1").print(PrintSettings(bitmap, count, PrintParams(rotation), 10, 2)).single() }
            String(received.get(), Charsets.US_ASCII)
        }
}
