package com.velrevik.printer.core

import java.io.Serializable

/**
 * Serializable, so it travels as an Intent extra in the status broadcasts.
 */
data class TaskStatus(val taskId: String, val status: STATUS) : Serializable

enum class STATUS {
    RECEIVED,
    PRINTING,
    PRINTED,
    FAILED
}
