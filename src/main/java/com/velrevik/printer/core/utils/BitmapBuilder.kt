/*
 * Turns a template and payload into a printable monochrome bitmap: the template is rendered to
 * HTML, the HTML is drawn at a computed width, the result is stretched to the computed width and
 * height, then thresholded to black and white.
 */
package com.velrevik.printer.core.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import com.velrevik.printer.core.entity.Payload

class BitmapBuilder (
    private val htmlConverter: HtmlConverter
) {
    fun buildBitmap(template: ByteArray, stickerEntity: Payload, beltHeight: Int, beltWidth: Int): Bitmap? {
        val html = MustacheHtmlRenderer().convert(template, stickerEntity)
        val width = SizeCalculator.calculateWidth(beltWidth)
        val height = SizeCalculator.calculateHeight(beltHeight)
        val bitmap = htmlConverter.convert(html, width)
        // A null bitmap from the converter makes the whole result null.
        val dstBmp = bitmap?.let { getResizedBitmap(bitmap, width, height) }
        return dstBmp?.toBlackWhite()
    }

    private fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)
        // RECREATE THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false)
        // The input is recycled, so callers must not use bm after this returns.
        bm.recycle()
        return resizedBitmap
    }
}
