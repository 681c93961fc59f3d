/*
 * Renders a label into an in-memory RGB_565 bitmap, which init fills white before setting the
 * paint to black. drawText and drawBitmap scale every coordinate and size by DPM. buildIn turns
 * the bitmap into black and white pixels and appends a TSC BITMAP command, followed by its data,
 * to the given TscCommand. recycle frees the bitmap and clears the canvas and paint, so drawing is
 * meant to finish before buildIn and recycle.
 */
package com.velrevik.printer.gprint

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import com.velrevik.printer.coreapi.PrintParams
import com.velrevik.printer.gprint.command.GpUtils
import com.velrevik.printer.gprint.command.TscCommand
import kotlin.math.roundToInt

class LabelBuilderImpl(
    private val width: Int,
    private var height: Int,
    private val printParams: PrintParams
) : LabelBuilder {

    companion object {
        /**
         * Scale factor: each unit of position, size or label dimension becomes 8 bitmap pixels.
         */
        private const val DPM = 8
    }

    private val bitmap by lazy { Bitmap.createBitmap(width * DPM, height * DPM, Bitmap.Config.RGB_565) }
    private var canvas: Canvas? = null
    private var paint: Paint? = null

    init {
        canvas = Canvas(bitmap)
        paint = Paint()
        paint!!.alpha = 255
        paint!!.color = Color.WHITE
        canvas?.drawPaint(paint!!)
        paint!!.color = Color.BLACK
    }

    fun buildIn(tscCommand: TscCommand) {
        // Bytes per row are the pixel width rounded up to a multiple of 8. With DPM 8 the width is
        // already a multiple, so a width of 40 gives 320 px and 40 bytes.
        val expWidth = (bitmap.width + 7) / 8 * 8
        val pix = GpUtils.bitmapToBWPix(GpUtils.toGrayscale(bitmap))

        // height is reassigned as the pix length divided by the padded width, so from here on it
        // counts pixel rows rather than the constructor's units.
        height = pix.size / expWidth
        // The header places the image at 0,0 in overwrite mode; the trailing comma comes right
        // before the pixel data appended below.
        tscCommand.addUserCommand("BITMAP " + 0 + "," + 0 + "," + expWidth / 8 + "," + height + "," + TscCommand.BITMAP_MODE.OVERWRITE.getValue() + ",")
        val codeContent = GpUtils.pixToTscCmd(pix)
        val size = codeContent.size
        for (n in 0 until size) {
            tscCommand.command.add(codeContent[n])
        }
    }

    fun recycle() {
        bitmap.recycle()
        canvas = null
        paint = null
    }

    override fun drawText(x: Float, y: Float, textSize: Float, text: String) {
        paint?.let {
            val textSize = textSize * DPM
            it.textSize = textSize
            canvas?.drawText(text, x * DPM, y * DPM, it)
        }
    }

    override fun drawBitmap(x: Float, y: Float, bitmap: Bitmap, alpha: Float) {
        val oldAlpha = paint?.alpha
        // Maps alpha from 0..1 onto 0..255, so 0.5 becomes 127.5 and rounds to 128.
        paint?.alpha = (alpha * 255f).roundToInt()
        val matrix = Matrix()
        matrix.postRotate(printParams.rotationAngle)
        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,  bitmap.width, bitmap.height, matrix, true)
        canvas?.drawBitmap(rotatedBitmap,  x * DPM, y * DPM, paint)
        // Restores the earlier alpha so that later text is drawn fully opaque.
        oldAlpha?.let { paint?.alpha = it }
    }
}
