package ru.velrevik.gprinter.infrastructure

/**
 * Marks an object as a key of the event bus.
 */
interface Event
