/*
 * Image and UI helpers: a per-pixel black-and-white threshold for bitmaps and a way to dismiss the
 * soft keyboard from an activity.
 */
package com.velrevik.printer.core.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat

/**
 * Weights for red, green and blue in the gray level; they sum to about 1, so gray stays within 0
 * to 255.
 */
private const val RED_CONST = 0.2989
private const val GREEN_CONST = 0.5870
private const val BLUE_CONST = 0.1140
private const val DEFAULT_THRESHOLD = 128

fun Bitmap.toBlackWhite(threshold: Int = DEFAULT_THRESHOLD): Bitmap {
    // Works on a mutable copy, so the receiver bitmap is left unchanged.
    val bmpMonochrome = copy(config, true)

    for (x in 0 until width) {
        for (y in 0 until height) {
            val pixel = getPixel(x, y)
            val alpha = Color.alpha(pixel)
            val red = Color.red(pixel)
            val green = Color.green(pixel)
            val blue = Color.blue(pixel)

            // calculate gray level
            val averageGrayLevel = (red * RED_CONST + green * GREEN_CONST + blue * BLUE_CONST).toInt()

            // The comparison is strict, so gray 128 becomes black, while pure white (gray 254
            // after truncation) becomes 255.
            val color: Int = if (averageGrayLevel > threshold) {
                255
            } else {
                0
            }
            bmpMonochrome.setPixel(x, y, Color.argb(alpha, color, color, color))
        }
    }
    return bmpMonochrome
}

fun Activity.hideSoftKeyboard() {
    currentFocus?.let {
        val inputMethodManager = ContextCompat.getSystemService(
            this,
            InputMethodManager::class.java
        )!!
        inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
    }
}
