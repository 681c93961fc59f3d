package ru.velrevik.boxprinter.domain

import ru.velrevik.gprinter.infrastructure.Event

/**
 * Сообщает о том, что принтер закончил печатать задание
 */
object PrintingFinishedEvent : Event
