package com.velrevik.http2bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Html
import android.text.StaticLayout
import android.text.TextPaint
import com.velrevik.http2bitmap.content.WebViewContent

/**
 * Renders HTML as black text on a white bitmap of the given width, laid out by Android's own text
 * layout. The bitmap is as tall as the laid-out text.
 */
class Html2Bitmap private constructor(
    private val context: Context,
    private val content: WebViewContent,
    private val bitmapWidth: Int,
    private val textZoom: Int
) {

    val bitmap: Bitmap by lazy { render() }

    private fun render(): Bitmap {
        // The head, styles and scripts are not shown, so they are dropped before parsing.
        val text = Html.fromHtml(content.html.replace(HIDDEN_ELEMENTS, ""), Html.FROM_HTML_MODE_LEGACY)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            // textZoom is a percentage of the base size, as in a WebView.
            textSize = BASE_TEXT_SIZE * context.resources.displayMetrics.density * textZoom / 100f
        }
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, bitmapWidth).build()
        val bitmap = Bitmap.createBitmap(bitmapWidth, layout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        layout.draw(canvas)
        return bitmap
    }

    class Builder {
        private lateinit var context: Context
        private lateinit var content: WebViewContent
        private var bitmapWidth = DEFAULT_BITMAP_WIDTH
        private var textZoom = DEFAULT_TEXT_ZOOM

        fun setContext(context: Context) = apply { this.context = context }

        fun setContent(content: WebViewContent) = apply { this.content = content }

        fun setBitmapWidth(bitmapWidth: Int) = apply { this.bitmapWidth = bitmapWidth }

        fun setTextZoom(textZoom: Int) = apply { this.textZoom = textZoom }

        fun build(): Html2Bitmap = Html2Bitmap(context, content, bitmapWidth, textZoom)
    }

    private companion object {
        const val BASE_TEXT_SIZE = 16f
        const val DEFAULT_BITMAP_WIDTH = 800
        const val DEFAULT_TEXT_ZOOM = 100
        val HIDDEN_ELEMENTS = Regex("(?is)<(head|style|script)\\b.*?</\\1\\s*>")
    }
}
