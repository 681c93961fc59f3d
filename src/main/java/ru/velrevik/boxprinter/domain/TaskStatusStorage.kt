/*
 * Keeps print task statuses, queried by task id for presence and current state.
 */
package ru.velrevik.boxprinter.domain

import com.velrevik.printer.core.STATUS
import com.velrevik.printer.core.TaskStatus

interface TaskStatusStorage {
    fun containTask(taskId: String): Boolean
    fun taskStatus(taskId: String): STATUS?
    fun addTask(task: TaskStatus)
}
