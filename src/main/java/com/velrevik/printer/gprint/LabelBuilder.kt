/*
 * Defines how text and bitmaps are drawn onto a label at x, y positions.
 */
package com.velrevik.printer.gprint

import android.graphics.Bitmap

interface LabelBuilder {
    fun drawText(x: Float, y: Float, textSize: Float, text: String)
    fun drawBitmap(x: Float, y: Float, bitmap: Bitmap, alpha: Float)
}
