/*
 * Exposes the status screen's actions as Rx streams: a fake-printer switch, network observation,
 * starting label reception, device registration and revocation, backend environment choice, app
 * info, the update check and a test print. Most methods pass a lambda to the base class's perform
 * or load. useFakePrinter instead builds its own Single, running on the io scheduler and
 * delivering on the main thread. printTest uses a print API and a sample sticker that are built
 * lazily and then reused.
 */
package ru.velrevik.boxprinter.application.status

import android.content.Context
import android.content.Intent
import com.velrevik.printer.core.PrintService
import com.velrevik.printer.core.PrintServiceApi
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.velrevik.boxprinter.application.base.BaseInteractor
import ru.velrevik.boxprinter.application.entity.Customizations
import ru.velrevik.boxprinter.application.entity.StickerEntity
import ru.velrevik.boxprinter.domain.LabelPrinterService
import ru.velrevik.boxprinter.domain.auth.DeviceRegistrationService
import ru.velrevik.boxprinter.infrastructure.AppInstanceIdProvider
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider
import ru.velrevik.boxprinter.infrastructure.api.HttpAppVersionChecker
import ru.velrevik.boxprinter.infrastructure.api.LabelPrinterEnvironment
import ru.velrevik.boxprinter.infrastructure.getAppVersion
import ru.velrevik.gprinter.infrastructure.NetworkStateObserver

class StatusInteractor(private val context: Context,
                       private val networkObserver: NetworkStateObserver,
                       private val labelPrinterService: LabelPrinterService,
                       private val appInstanceIdProvider: AppInstanceIdProvider,
                       private val connectionProvider: ConnectionProvider,
                       private val appVersionChecker: HttpAppVersionChecker,
                       private val deviceRegistrationService: DeviceRegistrationService) : BaseInteractor() {
    /**
     * Mirrors the last state given to useFakePrinter. It is assigned only after
     * labelPrinterService accepts the state, so if that call throws, the flag keeps its old value
     * and the Single errors.
     */
    private var useFakePrinter = false

    /**
     * Built on the first printTest and kept for the interactor's lifetime.
     */
    private val printServiceApi: PrintServiceApi by lazy {
        PrintServiceApi(context)
    }

    /**
     * One sample sticker is shared by every test print; only the task id changes between prints.
     */
    private val stickerEntity by lazy {
        createStickerEntity()
    }

    /**
     * The emitted value is the flag just stored, so subscribers get back the state they passed
     * once the service call succeeds.
     */
    fun useFakePrinter(state: Boolean): Single<Boolean> {
        return Single.fromCallable {
            labelPrinterService.useFakePrinter(state)
            useFakePrinter = state
            useFakePrinter
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Nothing is started until the Completable is subscribed, and it runs on the subscribing
     * thread because no scheduler is set.
     */
    fun startServices(): Completable = Completable.fromRunnable {
        networkObserver.startObserving()
    }

    fun startReceivingLabels(restart: Boolean) =
        perform { labelPrinterService.scheduleServiceStart(restart) }

    fun handleDeviceRegistration(address: String, port: Int?, token: String) =
        perform { deviceRegistrationService.register(address, port, token) }

    fun revokeDeviceRegistration() =
        perform { deviceRegistrationService.revoke() }

    /**
     * The stop is scheduled before the environment is replaced; nothing in this method schedules a
     * restart.
     */
    fun setEnvironment(environment: LabelPrinterEnvironment) = perform {
        labelPrinterService.scheduleServiceStop()
        connectionProvider.environment = environment
    }

    fun getEnvironment(): Single<LabelPrinterEnvironment> =
        load { connectionProvider.environment }

    fun getAppInfo(): Single<AppInfo> = load {
        // The version shows a fixed prefix followed by getAppVersion in parentheses, such as "0.41
        // (x)".
        AppInfo("0.41 (${getAppVersion()})", appInstanceIdProvider.get())
    }

    fun checkAppUpdateRequired(): Single<Boolean> = load {
        appVersionChecker.isUpdateRequired()
    }

    /**
     * Prints the sample sticker under a new random task id, with the labels' own template.
     */
    fun printTest() = perform {
        // The Intent has no action or target set; the sticker, its id and the template travel only
        // as extras under PrintService keys.
        printServiceApi.printSticker(Intent()
                .putExtra(PrintService.STICKER_ID, getRandomTaskId())
                .putExtra(PrintService.PAYLOAD, stickerEntity)
                .putExtra(PrintService.TEMPLATE, labelPrinterService.template))
    }

    private fun createStickerEntity() = StickerEntity(
            orderNumber = "1-1",
            orderNumberFontSize = 56L,
            orderType = "Test",
            productNameFontSize = 42L,
            productName = "Test label",
            customizations = Customizations("+cheese -onion", "ketchup"),
            productionDateAndWeight = "01.01 12:00. 100 g",
            additionalInformationFontSize = 14L,
            additionalInformation = "Printing test"
    )

    // Ten random characters from A-Z, a-z and 0-9
    private fun getRandomTaskId() : String {
        // The pool holds 26 + 26 + 10 = 62 characters.
        val charPool : List<Char> = ('A'..'Z') + ('a'..'z') + ('0'..'9')

        // Each of the ten picks is independent, so characters can repeat and two calls can,
        // rarely, return the same id.
        return (1..10)
                .map { charPool.random() }
                .joinToString("");
    }

}
