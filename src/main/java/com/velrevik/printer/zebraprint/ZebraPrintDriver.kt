package com.velrevik.printer.zebraprint

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix

import com.velrevik.printer.coreapi.PrintSettings
import com.velrevik.printer.coreapi.PrinterDriverApi
import com.velrevik.printer.coreapi.PrinterDriverApi.PrinterReadyState

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Network label-printer driver: sends each label as a ZPL graphic over a raw TCP connection to
 * printerIp, port 9100. Each label gets its own connection, so a printer that was switched off or
 * dropped an idle connection makes the send fail instead of losing the label.
 */
class ZebraPrintDriver(
    private val printerIp: String
) : PrinterDriverApi() {

    private val logger: Logger = LoggerFactory.getLogger(ZebraPrintDriver::class.java.simpleName)

    private var waitForReadySubscription: Disposable? = null

    override val printerStateSubject = PublishSubject.create<Boolean>()

    /**
     * Checks on the io scheduler that the printer takes a connection. Emits Ready when it does; a
     * refused or timed out connection ends the stream with the error.
     */
    override fun connect(): Observable<PrinterReadyState> {
        return Observable.fromCallable<PrinterReadyState> {
            openSocket().close()
            PrinterReadyState.Ready("Connected")
        }
            .subscribeOn(Schedulers.io())
            .doOnError { e -> logger.info("Connection ERROR : $e") }
    }

    override fun disconnect() {
        waitForReadySubscription?.dispose()
    }

    /**
     * The returned flow is cold: the label is sent when it is collected. A failed send starts
     * polling for the printer, so printerStateSubject reports when it can be reached again.
     */
    override suspend fun print(printSettings: PrintSettings): Flow<Unit> {
        return flow {
            try {
                openSocket().use { socket ->
                    socket.getOutputStream().write(toZpl(printSettings))
                    socket.getOutputStream().flush()
                }
            } catch (e: IOException) {
                logger.info("Print ERROR : $e")
                checkForReadyState()
                throw e
            }
            emit(Unit)
        }
    }

    private fun openSocket(): Socket =
        Socket().apply { connect(InetSocketAddress(printerIp, PORT), CONNECT_TIMEOUT_MS) }

    /**
     * Tries to connect every 4 seconds and emits true on printerStateSubject once it succeeds.
     */
    private fun checkForReadyState() {
        waitForReadySubscription?.dispose()
        waitForReadySubscription = Observable.interval(4, TimeUnit.SECONDS, Schedulers.io())
            .filter { runCatching { openSocket().close() }.isSuccess }
            .firstElement()
            .subscribe { printerStateSubject.onNext(true) }
    }

    /**
     * The bitmap, turned by the print rotation, as one ^GF field: 1 bit a dot, a set bit prints
     * black (a dot darker than mid-grey), rows padded to whole bytes.
     */
    private fun toZpl(printSettings: PrintSettings): ByteArray {
        val source = printSettings.bitmap
        val matrix = Matrix()
        matrix.postRotate(printSettings.printParams.rotationAngle)
        val bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val bytesPerRow = (width + 7) / 8
        val total = bytesPerRow * height
        val hex = StringBuilder(total * 2)
        for (y in 0 until height) {
            for (column in 0 until bytesPerRow) {
                var byte = 0
                for (bit in 0 until 8) {
                    val x = column * 8 + bit
                    byte = byte shl 1
                    if (x < width && isBlack(pixels[y * width + x])) byte = byte or 1
                }
                hex.append(HEX[byte shr 4]).append(HEX[byte and 0x0F])
            }
        }
        return ("^XA^PW$width^LL$height" +
                "^FO0,0^GFA,$total,$total,$bytesPerRow,$hex^FS" +
                "^PQ${printSettings.count}^XZ").toByteArray(Charsets.US_ASCII)
    }

    private fun isBlack(color: Int): Boolean {
        val luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000
        // Composite over white, so transparent dots stay white.
        return 255 - Color.alpha(color) * (255 - luminance) / 255 < 128
    }

    companion object {
        private const val PORT = 9100
        private const val CONNECT_TIMEOUT_MS = 5000
        private const val HEX = "0123456789ABCDEF"
    }
}
