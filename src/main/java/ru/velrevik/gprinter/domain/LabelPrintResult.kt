/*
 * Base for print outcomes. toString yields the technical text, while humanReadableDescription
 * carries user-facing text.
 */
package ru.velrevik.gprinter.domain

import org.jetbrains.annotations.Nls

sealed class LabelPrintResult(
    private val technicalDescription: String,
    val humanReadableDescription: @Nls String
) {
    override fun toString() = technicalDescription
}
