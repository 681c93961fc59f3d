/*
 * Turns "Print" pushes on a SignalR hub connection into a stream of print requests, and sends
 * acknowledgements back on that same connection. start builds and opens a connection under a lock
 * and stores it. It wires the print and close handlers to a PublishSubject and returns that
 * subject. confirmTaskPrinted and stop later act on whichever connection start last stored.
 */
package ru.velrevik.boxprinter.infrastructure.api

import com.microsoft.signalr.Action1
import com.microsoft.signalr.HubConnection

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import ru.velrevik.boxprinter.domain.GetLabelsState
import ru.velrevik.boxprinter.domain.GetLabelsStateChangedEvent
import ru.velrevik.boxprinter.domain.Label
import ru.velrevik.boxprinter.domain.LabelListener
import ru.velrevik.boxprinter.domain.LabelPrintRequest
import ru.velrevik.boxprinter.infrastructure.makeHttpErrorUserFriendly
import ru.velrevik.gprinter.infrastructure.EventBus
import ru.velrevik.gprinter.loggerForThis

internal class SignalrLabelListener(
    private val provider: ConnectionProvider,
    private val bus: EventBus
) : LabelListener {

    /**
     * Set by each start call and read by confirmTaskPrinted and stop. It is null until start runs,
     * so those two do nothing before then.
     */
    private var currentConnection: HubConnection? = null
    private val logger = loggerForThis()

    /**
     * Held for the whole of start and of stop, so a stop cannot overlap a connection being created
     * and opened.
     */
    private val currentConnectionLock = ReentrantLock()

    override fun start(): Observable<LabelPrintRequest> = currentConnectionLock.withLock {
        val hubConnection = provider.createHubConnection()
        currentConnection = hubConnection

        val updateSubject = PublishSubject.create<LabelPrintRequest>()

        // Each message is deserialized into LabelDto and pushed to subscribers as a request. Null
        // strings become empty, while orderNumber and boxQuantity pass through unchanged.
        hubConnection.on(
            "Print",
            Action1<LabelDto> { dto ->
                updateSubject.onNext(object : LabelPrintRequest {
                    override val label: Label = Label(
                        dto.labelId.orEmpty(),
                        dto.templateId.orEmpty(),
                        dto.orderNumber,
                        dto.boxQuantity,
                        dto.orderType.orEmpty(),
                        dto.clientProductName.orEmpty(),
                        dto.trackerProductName.orEmpty(),
                        sanitize(dto.addedIngredients),
                        sanitize(dto.removedIngredients),
                        sanitize(dto.sauces),
                        dto.composition.orEmpty(),
                        dto.productionPlace.orEmpty(),
                        dto.shelfLife.orEmpty(),
                        dto.nutritionFacts.orEmpty(),
                        dto.allergens.orEmpty(),
                        dto.legalEntity.orEmpty(),
                        dto.legalAddress.orEmpty(),
                        dto.feedback.orEmpty(),
                        dto.productionDate.orEmpty(),
                        dto.weight.orEmpty()
                    )

                    override fun started() {
                        // Send failures are swallowed, so a dropped connection does not throw into
                        // the code reporting progress.
                        runCatching {
                            hubConnection.send("Start")
                        }
                    }

                    override fun processed() {
                        logger.info("task ${dto.labelId} was sent to printer")
                    }

                    override fun failed() {
                    }
                })
            },
            LabelDto::class.java)

        // A close without an exception completes the stream, and any other close ends it with an
        // error.
        hubConnection.onClosed { exception ->
            if (exception == null) {
                updateSubject.onComplete()
            } else {
                updateSubject.onError(makeHttpErrorUserFriendly(exception))
            }
        }

        try {
            // Blocks until the hub is connected, and only then posts the Connected state. If
            // opening fails, the subject is errored before it is returned, and a PublishSubject
            // still delivers that error to later subscribers.
            hubConnection.start().blockingAwait()
            bus.sendEvent(GetLabelsStateChangedEvent, GetLabelsState.Connected)
        } catch (t: Throwable) {
            updateSubject.onError(makeHttpErrorUserFriendly(t))
        }

        updateSubject
    }

    /**
     * Drops null and empty entries and turns a null array into an empty one, so [null, "",
     * "Cheese"] becomes ["Cheese"].
     */
    private fun sanitize(values: Array<out String?>?) = values?.filterNotNull()?.filter { it.isNotEmpty() }?.toTypedArray() ?: emptyArray()

    override fun confirmTaskPrinted(taskId: String) {
        logger.info("Send CONFIRM for: $taskId")
        // Unlike start and stop, this does not take the lock, and any send failure is swallowed.
        runCatching {
            currentConnection?.send("Confirm", taskId)
        }
    }

    override fun stop() {
        currentConnectionLock.withLock {
            currentConnection?.stop()?.blockingAwait()
        }
    }
}
