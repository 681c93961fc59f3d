/*
 * Bus contract keyed by Event objects. Events are sent with or without data, and subscribers
 * register a consumer on a chosen Scheduler.
 */
package ru.velrevik.gprinter.infrastructure

import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable

interface EventBus {

    fun sendEvent(event: Event, data: Any?)

    fun sendEvent(event: Event)

    fun subscribe(event: Event, eventConsumer: EventConsumer, subscriber: Any, consumerScheduler: Scheduler): Disposable

    fun unsubscribe(event: Event, subscriber: Any)
}
