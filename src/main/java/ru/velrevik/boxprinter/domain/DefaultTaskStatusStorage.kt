/*
 * Synchronized map from task id to its last reported status. Each addTask overwrites the entry for
 * that id, then prunes printed entries once the map holds more than 100.
 */
package ru.velrevik.boxprinter.domain

import com.velrevik.printer.core.STATUS
import com.velrevik.printer.core.TaskStatus

class DefaultTaskStatusStorage : TaskStatusStorage {

    private var labelTaskStatuses: MutableMap<String, STATUS> = mutableMapOf()

    @Synchronized override fun addTask(task: TaskStatus) {
        labelTaskStatuses[task.taskId] = task.status

        // Example: at 101 entries with 60 PRINTED, 41 remain; if none are PRINTED, nothing is
        // dropped and the map keeps growing.
        labelTaskStatuses = filterSuccessTask()
    }

    @Synchronized override fun containTask(taskId: String): Boolean {
        return labelTaskStatuses.containsKey(taskId)
    }

    @Synchronized override fun taskStatus(taskId: String): STATUS? {
        return labelTaskStatuses[taskId]
    }

    // Once more than 100 tasks are stored, drop the ones already printed
    private fun filterSuccessTask(): MutableMap<String, STATUS> {
        return if (labelTaskStatuses.size > 100) {
            labelTaskStatuses.filter { it.value != STATUS.PRINTED}.toMutableMap()
        } else {
            labelTaskStatuses
        }
    }
}
