/*
 * Callback a subscriber registers on the bus to receive an event's data.
 */
package ru.velrevik.gprinter.infrastructure

interface EventConsumer {
    fun onEvent(data: Any)
}
