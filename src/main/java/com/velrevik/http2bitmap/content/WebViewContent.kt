package com.velrevik.http2bitmap.content

/**
 * The HTML that Html2Bitmap renders.
 */
class WebViewContent private constructor(val html: String) {

    companion object {
        fun html(html: String): WebViewContent = WebViewContent(html)
    }
}
