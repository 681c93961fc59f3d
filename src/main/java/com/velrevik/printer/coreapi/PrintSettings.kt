/*
 * Bundles a bitmap, copy count, print parameters and belt size for printing.
 */
package com.velrevik.printer.coreapi

import android.graphics.Bitmap

class PrintSettings(
    val bitmap: Bitmap,
    val count: Int,
    val printParams: PrintParams,
    val beltWidth: Int,
    val beltHeight: Int
)
