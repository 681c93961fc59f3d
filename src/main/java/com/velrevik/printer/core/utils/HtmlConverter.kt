/*
 * Renders an HTML string into a bitmap of a given width through a WebView-based converter; the
 * result may be null.
 */
package com.velrevik.printer.core.utils

import android.content.Context
import android.graphics.Bitmap
import com.velrevik.http2bitmap.Html2Bitmap
import com.velrevik.http2bitmap.content.WebViewContent

class HtmlConverter(private val context: Context) {
    /**
     * One builder is reused; every call sets all of its options again before building.
     */
    private val builder =  Html2Bitmap.Builder()

    fun convert(htmlString: String, bitmapWidth: Int) : Bitmap? {
        return builder
            .setContext(context)
            .setContent(WebViewContent.html(htmlString))
            .setBitmapWidth(bitmapWidth)
            .setTextZoom(TEXT_ZOOM)
            .build()
            .bitmap
    }

    private companion object {
        const val TEXT_ZOOM = 100
    }

}
