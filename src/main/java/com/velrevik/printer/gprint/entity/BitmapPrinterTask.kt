package com.velrevik.printer.gprint.entity

import android.graphics.Bitmap
import com.velrevik.printer.gprint.LabelBuilder

/**
 * One label job: the rendered bitmap, printed count times.
 */
class BitmapPrinterTask(
    private val bitmap: Bitmap,
    val count: Int
) {
    fun buildLabel(builder: LabelBuilder) {
        builder.drawBitmap(0f, 0f, bitmap, 1f)
    }
}
