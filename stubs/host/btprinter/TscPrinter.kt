// Stand-in: a Bluetooth TSC label printer behind Robolectric's Bluetooth shadows. It turns the adapter on, pairs a
// device with a printer's name, takes the bytes written to the RFCOMM socket, answers the status request ESC ! ?
// with the status byte it is set to, and decodes each TSPL job (its command lines, the BITMAP block, PRINT n).
package btprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothSocket

/** One printed job: its command lines (SIZE, GAP, ..., the BITMAP header), the decoded image, the PRINT count. */
class TscJob(val commands: List<String>, val label: Bitmap?, val copies: Int)

class TscPrinter(val name: String = "printer_tsc", val address: String = "00:11:22:33:44:55") {
    /** The byte answered to ESC ! ?: 0 ready, bit 0 cover open, bit 1 paper jam, bit 2 out of paper, ... */
    @Volatile
    var status: Int = 0
    val jobs: MutableList<TscJob> = CopyOnWriteArrayList()

    // Replies go out from this one long-lived thread: a piped stream fails its reader once the writing thread ends.
    private val replies = Executors.newSingleThreadExecutor { Thread(it, "TscPrinter").apply { isDaemon = true } }
    private lateinit var socket: BluetoothSocket
    private lateinit var toApp: PipedOutputStream
    private val line = ByteArrayOutputStream()
    private val lines = mutableListOf<String>()
    private var image: ByteArray? = null
    private var imageFill = 0
    private var imageWidth = 0
    private var imageHeight = 0
    private var escape = 0

    /** Bluetooth on, the printer paired; the socket the driver opens is wired to this printer. */
    fun install(): TscPrinter {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Robolectric hands every createRfcommSocketToServiceRecord caller the same socket.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val shadow = shadowOf(socket) as ShadowBluetoothSocket
        toApp = shadow.inputStreamFeeder
        shadow.setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) = received(b.copyOfRange(off, off + len))
        })
        return this
    }

    /** Switched off: the socket is closed, so every connection attempt fails. */
    fun switchOff() = socket.close()

    @Synchronized
    private fun received(bytes: ByteArray) {
        for (b in bytes) take(b.toInt() and 0xFF)
    }

    private fun take(b: Int) {
        val img = image
        if (img != null && imageFill < img.size) {
            img[imageFill++] = b.toByte()
            return
        }
        // ESC ! ? : the status request.
        if (escape == 0 && b == 0x1B && line.size() == 0) { escape = 1; return }
        if (escape == 1) { escape = if (b == '!'.code) 2 else 0; return }
        if (escape == 2) {
            escape = 0
            if (b == '?'.code) replies.execute { toApp.write(status); toApp.flush() }
            return
        }
        when {
            b == '\n'.code -> endLine(line.toString(Charsets.US_ASCII.name()).trim())
            b == 0 && line.size() == 0 -> Unit
            else -> {
                line.write(b)
                // BITMAP x,y,width in bytes,height,mode, is followed by the raw image, with no line end.
                val text = line.toString(Charsets.US_ASCII.name())
                if (text.startsWith("BITMAP ") && text.count { it == ',' } == 5) {
                    val p = text.removePrefix("BITMAP ").split(',').map { it.trim() }
                    imageWidth = p[2].toInt() * 8
                    imageHeight = p[3].toInt()
                    image = ByteArray(imageWidth / 8 * imageHeight)
                    imageFill = 0
                    lines.add(text)
                    line.reset()
                }
            }
        }
    }

    private fun endLine(text: String) {
        line.reset()
        if (text.isEmpty()) return
        if (text.startsWith("PRINT ")) {
            jobs.add(TscJob(lines.toList(), image?.let { decode(it) }, text.substringAfter(' ').trim().toInt()))
            lines.clear()
            image = null
        } else {
            lines.add(text)
        }
    }

    // 8 dots a byte, the first dot in the highest bit; a 0 bit prints black.
    private fun decode(data: ByteArray): Bitmap {
        val pixels = IntArray(imageWidth * imageHeight) {
            if ((data[it / 8].toInt() shr (7 - it % 8)) and 1 == 0) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
    }
}
