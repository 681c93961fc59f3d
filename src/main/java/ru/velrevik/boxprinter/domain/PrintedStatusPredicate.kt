/*
 * RxJava predicate that passes only task statuses equal to PRINTED, for filtering status streams.
 */
package ru.velrevik.boxprinter.domain

import com.velrevik.printer.core.STATUS
import com.velrevik.printer.core.TaskStatus

import io.reactivex.functions.Predicate

internal object PrintedStatusPredicate : Predicate<TaskStatus> {
    override fun test(taskStatus: TaskStatus) = taskStatus.status == STATUS.PRINTED
}
