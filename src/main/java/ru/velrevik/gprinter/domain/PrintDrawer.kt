/*
 * Turns a print specification and layout resource data into a printer binary image.
 */
package ru.velrevik.gprinter.domain

interface PrintDrawer {
    fun draw(
        printSpecification: PrintSpecification,
        drawableLayoutResourceData: DrawableLayoutResourceData
    ): PrinterBinaryImage
}
