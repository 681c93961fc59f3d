/*
 * Draws a string onto an Android Canvas through a fluent builder. Setter calls record position,
 * bounds, typeface, line spacing and candidate text sizes, and draw() picks a strategy from that
 * combination. A full rectangle with any sizes word-wraps the text with StaticLayout and steps
 * down through the sizes until it fits the height. A left/bottom point with exactly one size draws
 * a single line. Any other combination throws.
 */
package ru.velrevik.boxprinter.domain.drawing

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

class CanvasDrawTextBuilder(
    private val canvas: Canvas,
    private val text: String
) {

    /**
     * Null until set: left and bottom come from at() or within(), while top and right come only
     * from within().
     */
    private var left: Float? = null
    private var top: Float? = null
    private var right: Float? = null
    private var bottom: Float? = null
    private var middleAligned: Boolean = false
    private var typeface: Typeface = Typeface.DEFAULT
    private var spacingMult: Float = 1f
    private var textSizes: FloatArray? = null

    fun at(left: Int, bottom: Int) =
        at(left.toFloat(), bottom.toFloat())

    /**
     * After an earlier within(), top and right stay set, so the rectangle path still runs with
     * this left and bottom.
     */
    fun at(x: Float, y: Float) = apply {
        this.left = x
        this.bottom = y
    }

    fun within(left: Int, top: Int, right: Int, bottom: Int) =
        within(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    fun within(left: Float, top: Float, right: Float, bottom: Float) = apply {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    fun typeface(typeface: Typeface) = apply {
        this.typeface = typeface
    }

    fun textSize(size: Float) = apply {
        this.textSizes = floatArrayOf(size)
    }

    fun textSizeAtMost(max: Float) = apply {
        this.textSizes = getDecreasingSequence(max, 1f)
    }

    fun textSizeBetween(maxSize: Float, minSize: Float) = apply {
        this.textSizes = getDecreasingSequence(maxSize, minSize)
    }

    fun textSizeOneOf(values: FloatArray) = apply {
        this.textSizes = values
    }

    fun spacingMult(spacingMult: Float) = apply {
        this.spacingMult = spacingMult
    }

    fun alignMiddle() = apply {
        this.middleAligned = true
    }

    fun draw() {
        getDrawStrategy().draw(canvas, text, typeface)
    }

    private fun getDrawStrategy(): DrawTextStrategy {

        val left = left
        val top = top
        val right = right
        val bottom = bottom
        val textSizes = textSizes


        // The rectangle is checked first, so within() plus a single textSize() still wraps and
        // fits; coordinates are truncated to Int.
        if (left != null && top != null && right != null && bottom != null && textSizes != null) {
            val rect = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
            return FittingDrawTextStrategy(rect, textSizes, spacingMult, middleAligned)
        }

        // Several sizes without a rectangle match neither case and reach the exception.
        if (left != null && bottom != null && textSizes != null && textSizes.size == 1) {
            return SimpleDrawTextStrategy(left, bottom, textSizes[0])
        }

        throw Exception("Given drawing parameters combination is not supported")
    }

    /**
     * Steps down by 1 from max with a truncated count, e.g. max 10.5 and min 8 give 10.5, 9.5,
     * 8.5.
     */
    private fun getDecreasingSequence(max: Float, min: Float): FloatArray =
        FloatArray((max - min + 1).toInt()) { max - it }

    interface DrawTextStrategy {
        fun draw(canvas: Canvas, text: String, typeface: Typeface)
    }

    class SimpleDrawTextStrategy(
        val left: Float,
        val bottom: Float,
        val textSize: Float
    ) : DrawTextStrategy {
        override fun draw(canvas: Canvas, text: String, typeface: Typeface) {
            // With the paint's default left alignment, left is the text's start and bottom its
            // baseline.
            val paint = TextPaint()
            paint.typeface = typeface
            paint.textSize = textSize

            canvas.drawText(text, left, bottom, paint)
        }
    }

    class FittingDrawTextStrategy(
        val rect: Rect,
        val textSizes: FloatArray,
        val spacingMult: Float,
        val middleAligned: Boolean
    ) : DrawTextStrategy {
        override fun draw(canvas: Canvas, text: String, typeface: Typeface) {
            val paint = TextPaint()
            paint.typeface = typeface
            paint.textSize = textSizes[0]

            var layout = getWordWrapLayout(text, rect.width(), spacingMult, 0f, paint)

            var index = 0
            // Moves to the next size while the wrapped height exceeds the box; the last size is
            // drawn even if it still overflows.
            while (layout.height > rect.height() && index < textSizes.size - 1) {
                index++

                paint.textSize = textSizes[index]

                layout = getWordWrapLayout(text, rect.width(), spacingMult, 0f, paint)
            }

            // Integer division, e.g. box height 100 and layout 61 give offset 19; a too-tall
            // layout gives a negative offset.
            val heightDiff = if (middleAligned) (rect.height() - layout.height) / 2 else 0

            canvas.apply {
                save()
                translate(rect.left.toFloat(), rect.top.toFloat() + heightDiff)
                layout.draw(this)
                restore()
            }
        }

        private fun getWordWrapLayout(
            text: String,
            width: Int,
            spacingMult: Float,
            spacingAdd: Float,
            paint: TextPaint
        ) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                    .setLineSpacing(spacingAdd, spacingMult)
                    .build()
            } else {
                // Passes multiplier 0 and textSize * spacingMult + spacingAdd as the extra, so
                // lines are spaced by that amount, e.g. size 20 and multiplier 1.5 give 30.
                @Suppress("DEPRECATION")
                StaticLayout(
                    text, paint,
                    width,
                    Layout.Alignment.ALIGN_NORMAL,
                    0f,
                    paint.textSize * spacingMult + spacingAdd,
                    true
                )
            }
    }
}
