/*
 * Process-wide event bus keyed by Event, built on one PublishSubject per event that is created on
 * the first subscribe and then kept. Each subscription is recorded twice: in a CompositeDisposable
 * per event and in a per-subscriber map, which lets unsubscribe find it by subscriber and event.
 * Events sent before anyone subscribes have no subject and are dropped, and later subscribers
 * receive no earlier events.
 */
package ru.velrevik.gprinter.infrastructure

import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class RxEventBus private constructor() : EventBus {

  private object Holder {
    val instance = RxEventBus()
  }

  companion object {
    /**
     * The private constructor and holder make this the only instance, and lazy defers creating it
     * until BUS is first read.
     */
    val BUS: RxEventBus by lazy { Holder.instance }
  }

  private val subjects = mutableMapOf<Event, PublishSubject<Any>>()
  private val subscribersSubscriptions = mutableMapOf<Any, MutableMap<Event, Disposable>>()
  private val eventsSubscriptions = mutableMapOf<Event, CompositeDisposable>()

  override fun sendEvent(event: Event, data: Any?) {
    // RxJava 2 rejects null items, so a null payload is replaced by a plain Any object.
    subjects[event]?.onNext(data ?: Any())
  }

  override fun sendEvent(event: Event) {
    sendEvent(event, null)
  }

  override fun subscribe(event: Event, eventConsumer: EventConsumer, subscriber: Any, consumerScheduler: Scheduler): Disposable {
    var subject = subjects[event]

    if (subject == null) {
      subject = PublishSubject.create()
      subjects[event] = subject
    }

    val disposable =
        subject
        .observeOn(consumerScheduler)
        .subscribe { eventConsumer.onEvent(it ?: Any()) }

    // Adding it in to Composite per event type
    var compositeDisposable = eventsSubscriptions[event]

    if (compositeDisposable == null) {
      compositeDisposable = CompositeDisposable()
      eventsSubscriptions[event] = compositeDisposable
    }

    compositeDisposable.add(disposable)

    // Adding disposable for concrete subscriber for fast unsubscribe
    var subscriberSubscriptions = subscribersSubscriptions[subscriber]

    if (subscriberSubscriptions == null) {
      subscriberSubscriptions = mutableMapOf()
      subscribersSubscriptions[subscriber] = subscriberSubscriptions
    }

    // Only one disposable is kept per subscriber and event, so subscribing again with the same
    // pair replaces the stored one while the earlier one stays in the per-event composite.
    subscriberSubscriptions[event] = disposable

    return disposable
  }

  /**
   * Throws IllegalArgumentException when the subscriber, its subscription to this event, or the
   * event's composite is missing.
   */
  override fun unsubscribe(event: Event, subscriber: Any) {
    // Try to find subscriber in map
    val subscriberSubscriptions = subscribersSubscriptions[subscriber]

    if (subscriberSubscriptions == null) {
      throw IllegalArgumentException("This subscriber does not have any subscriptions!")
    }

    // Find concrete event's subscription
    val disposable = subscriberSubscriptions[event]

    if (disposable == null) {
      throw IllegalArgumentException("This subscriber does not have such subscription! $event")
    }

    // Remove from composite map
    val compositeDisposable = eventsSubscriptions[event]

    if (compositeDisposable == null) {
      throw IllegalArgumentException("There is not any subscription for this event type! $event")
    }

    compositeDisposable.remove(disposable)

    // Removing subscription from subscribers storage, and the subscriber once it has none left
    subscriberSubscriptions.remove(event)
    if (subscriberSubscriptions.isEmpty()) subscribersSubscriptions.remove(subscriber)

    // Disposing subscription
    disposable.dispose()

    // If no one subscribes on this event, we clear composite
    if (compositeDisposable.size() == 0) {
      eventsSubscriptions[event]?.clear()
    }
  }
}
