package ru.velrevik.gprinter.infrastructure

/**
 * Sent with a NetworkState as its data.
 */
object NetworkStateChangedEvent : Event
