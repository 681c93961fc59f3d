/*
 * Source of label print requests; printed tasks are confirmed back by task id.
 */
package ru.velrevik.boxprinter.domain

import io.reactivex.Observable

interface LabelListener {
    fun start(): Observable<LabelPrintRequest>
    fun confirmTaskPrinted(taskId: String)
    fun stop()
}
