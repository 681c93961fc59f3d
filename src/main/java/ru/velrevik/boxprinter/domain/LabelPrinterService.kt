/*
 * Links a label source to the printing service. scheduleServiceStart subscribes to the listener's
 * label stream on the io scheduler. Each label becomes an intent carrying the sticker id, payload
 * and template, which goes to PrintServiceApi as a real or fake print. Task statuses arrive by
 * local broadcast: every status is stored, a FAILED one fails its pending request, and one passing
 * PrintedStatusPredicate removes the request, confirms the label to the listener and posts
 * PrintingFinishedEvent. The requests map shared by these paths holds each label from its send
 * until it is printed.
 */
package ru.velrevik.boxprinter.domain

import android.content.Context
import android.content.Intent
import com.velrevik.printer.core.PrintService
import com.velrevik.printer.core.PrintServiceApi
import com.velrevik.printer.core.STATUS
import com.velrevik.printer.core.StatusChanelBroadcastApi
import com.velrevik.printer.core.TaskStatus
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider
import ru.velrevik.gprinter.infrastructure.EventBus
import ru.velrevik.gprinter.loggerForThis

/**
 * Receives labels from the listener, hands them to PrintService and confirms each one once
 * PrintService reports it PRINTED.
 */
class LabelPrinterService(
    private val connectionProvider: ConnectionProvider,
    private val labelListener: LabelListener,
    private val bus: EventBus,
    private val context: Context
) {
    private val logger = loggerForThis()
    private val printServiceApi = PrintServiceApi(context)
    private val taskStatusStorage: TaskStatusStorage = DefaultTaskStatusStorage()
    /**
     * Keyed by label id. It is written from the label stream and read from the status broadcasts,
     * which arrive on the main thread.
     */
    private val requests = ConcurrentHashMap<String, LabelPrintRequest>()
    private var labelsSubscription: Disposable? = null

    /**
     * Volatile because it is set from the caller's thread and read in printLabel on the label
     * stream's thread.
     */
    @Volatile
    private var useFakePrinter = false

    /**
     * The label template, read from the assets once.
     */
    val template: String by lazy {
        context.assets.open(TEMPLATE_ASSET).bufferedReader().use { it.readText() }
    }

    init {
        // Statuses are stored before filtering, so printLabel can tell that a label was already
        // printed even after its request is gone.
        StatusChanelBroadcastApi.taskStatuses(context)
            .doOnNext { taskStatusStorage.addTask(it) }
            .doOnNext { if (it.status == STATUS.FAILED) requests[it.taskId]?.failed() }
            .filter(PrintedStatusPredicate)
            .subscribe { onTaskPrinted(it) }
    }

    /**
     * Starts receiving labels when a token is set. A running stream is kept, unless restart asks
     * for a new one. A stream error posts Recovering and the stream starts again after a delay.
     */
    @Synchronized
    fun scheduleServiceStart(restart: Boolean) {
        // isDisposed == false holds only for a live subscription; a null one goes on to start.
        if (labelsSubscription?.isDisposed == false && !restart) return
        stopListening()
        // Without a token nothing starts, and the old stream stays stopped.
        if (!connectionProvider.hasToken()) return

        // defer calls labelListener.start() again on each resubscription, so a retry gets a fresh
        // stream rather than the failed one.
        labelsSubscription = Observable.defer { labelListener.start() }
            .subscribeOn(Schedulers.io())
            .retryWhen { errors ->
                errors
                    .doOnNext { bus.sendEvent(GetLabelsStateChangedEvent, GetLabelsState.Recovering(it)) }
                    .delay(RETRY_DELAY_SECONDS, TimeUnit.SECONDS)
            }
            .subscribe(
                { printLabel(it) },
                { logger.error("Receiving labels failed", it) },
                { bus.sendEvent(GetLabelsStateChangedEvent, GetLabelsState.Disconnected) }
            )
    }

    @Synchronized
    fun scheduleServiceStop() {
        stopListening()
        bus.sendEvent(GetLabelsStateChangedEvent, GetLabelsState.Disconnected)
    }

    fun useFakePrinter(state: Boolean) {
        useFakePrinter = state
    }

    private fun stopListening() {
        labelsSubscription?.dispose()
        labelsSubscription = null
        labelListener.stop()
    }

    private fun printLabel(request: LabelPrintRequest) {
        val labelId = request.label.labelId
        // A label printed before is only confirmed again.
        if (taskStatusStorage.taskStatus(labelId) == STATUS.PRINTED) {
            labelListener.confirmTaskPrinted(labelId)
            request.processed()
            return
        }

        // The request is registered before sending, so a status that comes back quickly finds it.
        requests[labelId] = request
        request.started()
        val sticker = request.label.toStickerEntity()
        val intent = Intent()
            .putExtra(PrintService.STICKER_ID, labelId)
            .putExtra(PrintService.PAYLOAD, sticker)
            .putExtra(PrintService.TEMPLATE, template)
        if (useFakePrinter) {
            printServiceApi.printFakeSticker(
                intent.putExtra(PrintService.STICKER_INFO, "${sticker.orderNumber} ${sticker.productName}")
            )
        } else {
            printServiceApi.printSticker(intent)
        }
    }

    private fun onTaskPrinted(taskStatus: TaskStatus) {
        // A status for a label this instance did not send, or has already handled, is ignored.
        val request = requests.remove(taskStatus.taskId) ?: return
        labelListener.confirmTaskPrinted(taskStatus.taskId)
        request.processed()
        bus.sendEvent(PrintingFinishedEvent, taskStatus)
    }

    companion object {
        private const val TEMPLATE_ASSET = "label.html"
        private const val RETRY_DELAY_SECONDS = 5L
    }
}
