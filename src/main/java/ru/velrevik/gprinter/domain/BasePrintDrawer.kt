/*
 * Turns a label layout into printer-ready monochrome data. A subclass renders a Bitmap for the
 * given specification and resources. Then draw converts it to black-and-white pixel bytes, pairs
 * them with the bitmap's size and frees the bitmap.
 */
package ru.velrevik.gprinter.domain

import android.graphics.Bitmap
import com.velrevik.printer.gprint.command.GpUtils

/**
 * Базовый отрисовщик: рисует Bitmap и переводит его в чёрно-белые данные для принтера
 */
abstract class BasePrintDrawer : PrintDrawer {

    companion object {
        const val dotsPerMm = 8
    }

    override fun draw(
        printSpecification: PrintSpecification,
        drawableLayoutResourceData: DrawableLayoutResourceData
    ): PrinterBinaryImage {
        val bitmapBadge = getBitmapBadge(printSpecification, drawableLayoutResourceData)
        val width = bitmapBadge.width
        val height = bitmapBadge.height
        val bytesOfPrint = GpUtils.bitmapToBWPix(bitmapBadge)
        val image = PrinterBinaryImage(width, height, bytesOfPrint)
        // Width and height are read before recycling because the bitmap must not be used
        // afterwards. Subclasses must therefore return a bitmap that nothing else still needs.
        bitmapBadge.recycle()
        return image
    }

    abstract fun getBitmapBadge(
        printSpecification: PrintSpecification,
        resourceData: DrawableLayoutResourceData
    ): Bitmap

}
