/*
 * Fills a label template from a payload by compiling it with mustache.java and writing the output
 * to a string.
 */
package com.velrevik.printer.core.utils

import com.github.mustachejava.DefaultMustacheFactory
import com.velrevik.printer.core.entity.Payload
import java.io.StringWriter

class MustacheHtmlRenderer {

    /**
     * Fills the Mustache template (UTF-8 bytes) with the payload's properties.
     */
    fun convert(template: ByteArray, payload: Payload): String {
        // A new factory is made on each call, so nothing compiled is reused between calls.
        val mustache = DefaultMustacheFactory().compile(template.inputStream().reader(), TEMPLATE_NAME)
        return StringWriter().also { mustache.execute(it, payload).flush() }.toString()
    }

    private companion object {
        const val TEMPLATE_NAME = "sticker"
    }
}
