/*
 * One label to print, with callbacks for started, processed or failed.
 */
package ru.velrevik.boxprinter.domain

interface LabelPrintRequest {
    val label: Label
    fun started()
    fun processed()
    fun failed()
}
