package ru.velrevik.boxprinter.domain.auth

import ru.velrevik.gprinter.infrastructure.Event

/**
 * Событие регистрации устройства
 */
internal object DeviceRegisteredEvent : Event
