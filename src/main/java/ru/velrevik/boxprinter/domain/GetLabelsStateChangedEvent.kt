/*
 * Singleton Event with no payload, so receivers learn only that a change happened.
 */
package ru.velrevik.boxprinter.domain

import ru.velrevik.gprinter.infrastructure.Event

object GetLabelsStateChangedEvent: Event
