package com.velrevik.printer.core.utils

/**
 * Converts millimetres to printer dots, 8 dots a millimetre.
 */
object SizeCalculator {
    private const val DOTS_PER_MM = 8

    fun calculateWidth(mm: Int): Int = mm * DOTS_PER_MM

    fun calculateHeight(mm: Int): Int = mm * DOTS_PER_MM
}
