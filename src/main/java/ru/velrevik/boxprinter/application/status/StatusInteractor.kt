package ru.velrevik.boxprinter.application.status

import android.content.Context
import com.velrevik.printer.core.PrintServiceApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.velrevik.boxprinter.application.base.BaseInteractor
import ru.velrevik.boxprinter.domain.LabelPrinterService
import ru.velrevik.boxprinter.domain.auth.DeviceRegistrationService
import ru.velrevik.boxprinter.infrastructure.AppInstanceIdProvider
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider
import ru.velrevik.boxprinter.infrastructure.api.HttpAppVersionChecker
import ru.velrevik.gprinter.infrastructure.NetworkStateObserver

class StatusInteractor(private val context: Context,
                       private val networkObserver: NetworkStateObserver,
                       private val labelPrinterService: LabelPrinterService,
                       private val appInstanceIdProvider: AppInstanceIdProvider,
                       private val connectionProvider: ConnectionProvider,
                       private val appVersionChecker: HttpAppVersionChecker,
                       private val deviceRegistrationService: DeviceRegistrationService) : BaseInteractor() {
    private var useFakePrinter = false

    /**
     * Created on first access, then reused.
     */
    private val printServiceApi: PrintServiceApi by lazy {
        PrintServiceApi(context)
    }

    /**
     * Built once on first access, then reused.
     */
    private val stickerEntity by lazy {
        createStickerEntity()
    }

    /**
     * Nothing runs until subscribed; the switch runs on the io scheduler and the new state arrives
     * on the main thread.
     */
    fun useFakePrinter(state: Boolean): Single<Boolean> {
        return Single.fromCallable {
            labelPrinterService.useFakePrinter(state)
            // Set only after the service call returns; if it throws, the flag keeps its old value
            // and the Single emits the error.
            useFakePrinter = state
            return@fromCallable useFakePrinter
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
