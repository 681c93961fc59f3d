/*
 * Pairs sticker text with its rendered bitmap and records when it was created.
 */
package ru.velrevik.boxprinter.application.entity

import android.graphics.Bitmap

import java.text.DateFormat
import java.util.Calendar

import ru.velrevik.gprinter.infrastructure.Event as GPrinterEvent

class LabelPrintingFaked(
    val stickerInfo: String,
    val image: Bitmap
) {
    /**
     * Formatted once at construction, in the default locale's time style.
     */
    val at: String = DateFormat.getTimeInstance().format(Calendar.getInstance().time)

    object Event : GPrinterEvent
}
