/*
 * Drives the status screen by setting initial printer and registration views on first attach and
 * subscribing to bus events for network, label-fetching and device-registration changes. It also
 * starts background services and begins an hourly app-update poll. User actions become interactor
 * calls whose results and errors reach the view state as screens, dialogs or toasts. Rx
 * subscriptions are kept in one composite disposable and the poll runs on a handler, and onDestroy
 * releases both.
 */
package ru.velrevik.boxprinter.application.status

import android.os.Handler
import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import moxy.MvpPresenter
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import ru.velrevik.boxprinter.application.entity.LabelPrintingFaked
import ru.velrevik.boxprinter.domain.GetLabelsState
import ru.velrevik.boxprinter.domain.GetLabelsStateChangedEvent
import ru.velrevik.boxprinter.domain.UserFriendlyException
import ru.velrevik.boxprinter.domain.auth.DeviceRegisteredEvent
import ru.velrevik.boxprinter.infrastructure.api.LabelPrinterEnvironment
import ru.velrevik.gprinter.infrastructure.EventBus
import ru.velrevik.gprinter.infrastructure.EventConsumer
import ru.velrevik.gprinter.infrastructure.NetworkState
import ru.velrevik.gprinter.infrastructure.NetworkStateChangedEvent

class StatusPresenter(private val bus: EventBus, private val statusInteractor: StatusInteractor) : MvpPresenter<StatusView>() {

    //one hour
    private val CHECK_APP_UPDATE_INTERVAL_MILLIS = 60L * 60L * 1000L

    private val compositeDisposable = CompositeDisposable()
    private val handler = Handler()
    /**
     * Holds faked prints until they are dismissed; after each add or remove, the view is handed
     * this same list.
     */
    private val labelsPrintingFaked = ArrayList<LabelPrintingFaked>()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        // Starts from not-connected and registration views; the bus events below move the
        // registration view forward.
        viewState.showPrinterNotConnected()
        viewState.showAuthRegistration()

        bus.subscribe(NetworkStateChangedEvent, object : EventConsumer {
            override fun onEvent(data: Any) {
                // Identity check: only the CONNECTED state starts label receiving without restart,
                // and other network states are ignored.
                if (data === NetworkState.CONNECTED) {
                    startReceivingLabels(false)
                }
            }
        }, this, AndroidSchedulers.mainThread())

        bus.subscribe(GetLabelsStateChangedEvent, object : EventConsumer {
            override fun onEvent(data: Any) {
                when (val state = data as GetLabelsState) {
                    GetLabelsState.Connected -> {
                        viewState.showAuthRegistered()

                    }
                    GetLabelsState.Disconnected -> {
                        viewState.showAuthRegistration()
                    }
                    is GetLabelsState.Recovering -> {
                        // A Recovering state without a reason changes nothing on screen.
                        if (state.reason != null) {
                            viewState.showAuthRecovering()
                            showErrorRecovering("getting labels", state.reason)
                        }
                    }
                }
            }
        }, this, AndroidSchedulers.mainThread())

        bus.subscribe(DeviceRegisteredEvent, object : EventConsumer {
            override fun onEvent(data: Any) {
                // A new registration restarts label receiving, unlike the network path, which
                // passes false.
                startReceivingLabels(true)
            }
        }, this, AndroidSchedulers.mainThread())

        // Subscribed with no callbacks and disposed through the composite in onDestroy.
        compositeDisposable.add(statusInteractor.startServices()
            .subscribe())

        observeAppUpdateRequired()
    }

    fun fakePrintSticker(labelPrintingFaked: LabelPrintingFaked) {
        labelsPrintingFaked.add(labelPrintingFaked)
        viewState.showLabelsPrintingFaked(labelsPrintingFaked)
    }

    override fun onDestroy() {
        // Drops any pending update-check post so the polling loop cannot fire after destruction,
        // then disposes every interactor subscription.
        handler.removeCallbacksAndMessages(null)
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Posts a runnable that runs the check at once. After showing the update prompt it stops. On a
     * false result or an error it reposts itself after one hour, since this inside the lambdas is
     * the Runnable. The caller ignores the Boolean returned by post.
     */
    private fun observeAppUpdateRequired(): Boolean {

        return handler.post(object : Runnable {
            override fun run() {

                compositeDisposable.add(statusInteractor.checkAppUpdateRequired()
                    .subscribe(
                        { isUpdateRequired ->
                            if (isUpdateRequired) {
                                viewState.showAppUpdateRequired()
                            } else {
                                handler.postDelayed(this, CHECK_APP_UPDATE_INTERVAL_MILLIS)
                            }
                        },
                        {
                            handler.postDelayed(this, CHECK_APP_UPDATE_INTERVAL_MILLIS)
                        }
                    ))
            }
        })

    }

    fun printTestLabel() {
        compositeDisposable.add(statusInteractor.printTest()
            .subscribe())
    }

    /**
     * restart is false for network reconnects and true after device registration, and failures
     * become toasts.
     */
    private fun startReceivingLabels(restart: Boolean) {
        compositeDisposable.add(statusInteractor.startReceivingLabels(restart)
            .subscribe({}, { e -> showErrorDuring("starting receiving labels", e) }))
    }

    /**
     * On success the view returns to the registration state.
     */
    fun onRevokeClick() {
        compositeDisposable.add(statusInteractor.revokeDeviceRegistration()
            .subscribe(Action {
                viewState.showAuthRegistration()
            }, { e ->
                showErrorDuring("revoking registration", e)
            }))
    }

    fun setEnvironment(environment: LabelPrinterEnvironment) {
        compositeDisposable.add(statusInteractor.setEnvironment(environment)
            .subscribe(Action {
                viewState.showToastNotification("env= $environment")
            }, { e ->
                showErrorDuring("changing environment", e)
            }))
    }

    fun onEnvironmentClick() {
        compositeDisposable.add(statusInteractor.getEnvironment()
            .subscribe(
                { environment ->
                    viewState.showEnvironmentDialog(environment)
                },
                { e ->
                    showErrorDuring("changing environment", e)
                }
            ))
    }

    fun onAppInfoClick() {
        compositeDisposable.add(statusInteractor.getAppInfo()
            .subscribe(
                { appInfo ->
                    viewState.showAppInfo(appInfo)
                }
            ))
    }

    /**
     * User-friendly errors show their own message. Other errors show the operation, then the
     * exception and its cause on separate lines, for example "Error during revoking registration:"
     * followed by the exception, with "null" printed when there is no cause.
     */
    private fun showErrorDuring(operation: String, t: Throwable) {
        if (t is UserFriendlyException) {
            viewState.showToastNotification(t.message!!)
        } else {

            viewState.showToastNotification("Error during $operation:\n$t\n\n${t.cause}")
        }
    }

    /**
     * Same split as showErrorDuring, but errors that are not user-friendly only go to the Android
     * log and to SLF4J at info level, with no toast.
     */
    private fun showErrorRecovering(operation: String, t: Throwable) {
        if (t is UserFriendlyException) {
            viewState.showToastNotification(t.message!!)
        } else {

            Log.e("LabelsState.Recovering", "Error during $operation:\n$t\n\n${t.cause}")
            val logger: Logger = LoggerFactory.getLogger(StatusPresenter::class.java.simpleName)

            logger.info("LabelsState.Recovering: {}", "Error during $operation:\n$t\n\n${t.cause}")
        }
    }

    fun onFakePrinterClick(current: Boolean) {
        // Requests the opposite of the current setting; the view then shows whatever state the
        // interactor reports.
        compositeDisposable.add(statusInteractor.useFakePrinter(!current)
            .subscribe(
                { state ->
                    viewState.showFakePrinterState(state)
                },
                { e ->
                    showErrorDuring("switching the fake printer", e)
                }
            ))
    }

    fun onLabelPrintingFakedDismiss(label: LabelPrintingFaked) {
        // Removes the first equal element; if none matches, the list stays unchanged but is still
        // sent to the view.
        labelsPrintingFaked.remove(label)
        viewState.showLabelsPrintingFaked(labelsPrintingFaked)
    }

    fun onEnvironmentDismiss() {
        viewState.hideEnvironmentDialog()
    }

    fun onAppInfoDismiss() {
        viewState.hideAppInfo()
    }
}
