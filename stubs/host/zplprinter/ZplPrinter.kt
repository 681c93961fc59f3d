/*
 * Stand-in for a network ZPL label printer (tests and the start runner only; own code, not a
 * printer's firmware): a TCP server on 127.0.0.1, port 9100 by default, that reads ZPL from each
 * connection, decodes every label's ^GF graphic field (ASCII hex, format A) into an image at its
 * ^FO origin on a ^PW x ^LL label, and keeps the printed labels; a label can be saved as a PNG.
 */
package zplprinter

import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class ZplPrinter(port: Int = 9100) : Closeable {

    /** One printed label: black dots are black pixels of image; copies is its ^PQ count. */
    class Label(val image: BufferedImage, val copies: Int) {
        val width get() = image.width
        val height get() = image.height
        fun isBlack(x: Int, y: Int) = (image.getRGB(x, y) and 0xFFFFFF) == 0
        fun blackDots() = (0 until height).sumOf { y -> (0 until width).count { x -> isBlack(x, y) } }
        fun savePng(file: File) = file.absoluteFile.also { it.parentFile.mkdirs(); ImageIO.write(image, "png", it) }
    }

    private val labels = LinkedBlockingQueue<Label>()
    private val connections = CopyOnWriteArrayList<Socket>()
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }

    init {
        thread(isDaemon = true, name = "zpl-printer") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                connections.add(socket)
                thread(isDaemon = true) { receive(socket) }
            }
        }
    }

    /** The next label printed, waiting at most timeoutMs; null when none came. */
    fun nextLabel(timeoutMs: Long = 5000): Label? = labels.poll(timeoutMs, TimeUnit.MILLISECONDS)

    /** Switches the printer off: no more connections, the open ones dropped. */
    override fun close() {
        server.close()
        connections.forEach { runCatching { it.close() } }
    }

    private fun receive(socket: Socket) = socket.use {
        val text = StringBuilder()
        val reader = it.getInputStream().reader(Charsets.US_ASCII)
        val buffer = CharArray(8192)
        while (true) {
            val n = runCatching { reader.read(buffer) }.getOrDefault(-1)
            if (n < 0) break
            text.append(buffer, 0, n)
            var end = text.indexOf("^XZ")
            while (end >= 0) {
                labels.add(parse(text.substring(0, end)))
                text.delete(0, end + 3)
                end = text.indexOf("^XZ")
            }
        }
    }

    /** One ^XA ... label (without its ^XZ): the commands this stand-in knows, others ignored. */
    private fun parse(zpl: String): Label {
        var width = 0
        var length = 0
        var copies = 1
        var originX = 0
        var originY = 0
        val fields = mutableListOf<Triple<Int, Int, Array<BooleanArray>>>()
        for (command in zpl.split('^').drop(1)) {
            val name = command.take(2).uppercase()
            val args = command.drop(2).split(',')
            when (name) {
                "PW" -> width = args[0].trim().toInt()
                "LL" -> length = args[0].trim().toInt()
                "PQ" -> copies = args[0].trim().toInt()
                "FO" -> { originX = args[0].trim().toInt(); originY = args[1].trim().toInt() }
                "GF" -> fields.add(Triple(originX, originY, graphicField(args)))
            }
        }
        val right = fields.maxOfOrNull { it.first + (it.third.firstOrNull()?.size ?: 0) } ?: 0
        val bottom = fields.maxOfOrNull { it.second + it.third.size } ?: 0
        val image = BufferedImage(maxOf(width, right, 1), maxOf(length, bottom, 1), BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, WHITE)
        for ((x0, y0, rows) in fields) {
            rows.forEachIndexed { y, row ->
                row.forEachIndexed { x, black -> if (black) image.setRGB(x0 + x, y0 + y, BLACK) }
            }
        }
        return Label(image, copies)
    }

    /** ^GFA,total bytes,field bytes,bytes a row,hex data: rows of dots, a set bit is black. */
    private fun graphicField(args: List<String>): Array<BooleanArray> {
        require(args[0].trim() == "A") { "only ASCII hex graphic fields are known: ${args[0]}" }
        val total = args[1].trim().toInt()
        val bytesPerRow = args[3].trim().toInt()
        val hex = args[4].filterNot { it.isWhitespace() }
        require(hex.length == total * 2) { "graphic field holds ${hex.length / 2} bytes, header says $total" }
        return Array(total / bytesPerRow) { y ->
            BooleanArray(bytesPerRow * 8) { x ->
                val byte = hex.substring((y * bytesPerRow + x / 8) * 2, (y * bytesPerRow + x / 8) * 2 + 2).toInt(16)
                ((byte shr (7 - x % 8)) and 1) == 1
            }
        }
    }

    private companion object {
        const val WHITE = 0xFFFFFF
        const val BLACK = 0
    }
}
