/*
 * Wires the label-printing graph. One ConnectionProvider read from SharedPreferences feeds the
 * label listener, printer service, version checker, authentication and device registration, and
 * all of these are singletons. Dependencies run from ConnectionProvider to SignalrLabelListener to
 * LabelPrinterService to DeviceRegistrationService, with HttpAuthenticationService behind
 * AuthenticationService. StatusInteractor combines these with the printer component's network
 * state observer, and both presenters are built on top of it.
 */
package ru.velrevik.boxprinter.di.modules

import android.content.Context
import android.content.SharedPreferences

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import ru.velrevik.boxprinter.application.MainPresenter
import ru.velrevik.boxprinter.application.status.StatusInteractor
import ru.velrevik.boxprinter.application.status.StatusPresenter
import ru.velrevik.boxprinter.domain.LabelListener
import ru.velrevik.boxprinter.domain.LabelPrinterService
import ru.velrevik.boxprinter.domain.auth.AuthenticationService
import ru.velrevik.boxprinter.domain.auth.DeviceRegistrationService
import ru.velrevik.boxprinter.domain.drawing.LabelDrawerFactory
import ru.velrevik.boxprinter.infrastructure.AppInstanceIdProvider
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider
import ru.velrevik.boxprinter.infrastructure.api.HttpAppVersionChecker
import ru.velrevik.boxprinter.infrastructure.api.HttpAuthenticationService
import ru.velrevik.boxprinter.infrastructure.api.SignalrLabelListener
import ru.velrevik.gprinter.di.PrinterComponent
import ru.velrevik.gprinter.infrastructure.EventBus

@Module
class StatusModule {

    @Singleton
    @Provides
    fun provideMainPresenter(statusInteractor: StatusInteractor): MainPresenter {
        return MainPresenter(statusInteractor)
    }

    @Singleton
    @Provides
    fun provideStatusPresenter(printerComponent: PrinterComponent, statusInteractor: StatusInteractor): StatusPresenter {
        // The bus comes from the printer component, not from the EventBus binding that the other
        // providers take.
        return StatusPresenter(printerComponent.bus(), statusInteractor)
    }

    /**
     * Unscoped, so every request builds a new StatusInteractor, and MainPresenter and
     * StatusPresenter each hold a separate instance.
     */
    @Provides
    fun provideStatusInteractor(context: Context,
                                printerComponent: PrinterComponent,
                                labelPrinterService: LabelPrinterService,
                                appInstanceIdProvider: AppInstanceIdProvider,
                                connectionProvider: ConnectionProvider,
                                appVersionChecker: HttpAppVersionChecker,
                                deviceRegistrationService: DeviceRegistrationService): StatusInteractor {

        // Only the network state observer is taken from the printer component; the rest arrive as
        // injected dependencies.
        return StatusInteractor(
                context, printerComponent.networkStateObserver(),
                labelPrinterService, appInstanceIdProvider, connectionProvider, appVersionChecker, deviceRegistrationService)
    }

    @Singleton
    @Provides
    fun provideLabelPrinterService(connectionProvider: ConnectionProvider,
                                   labelListener: LabelListener,
                                   bus: EventBus,
                                   context: Context): LabelPrinterService {
        return LabelPrinterService(connectionProvider, labelListener, bus, context)
    }

    @Singleton
    @Provides
    fun provideLabelListener(
            connectionProvider: ConnectionProvider,
            bus: EventBus): LabelListener {
        // The LabelListener interface is bound to SignalrLabelListener here, so changing the
        // implementation means changing only this line.
        return SignalrLabelListener(connectionProvider, bus)
    }

    @Singleton
    @Provides
    fun provideConnectionProvider(prefs: SharedPreferences): ConnectionProvider {
        return ConnectionProvider(prefs)
    }

    /**
     * Unscoped, so each injection point gets a new factory.
     */
    @Provides
    fun provideLabelDrawerFactory(context: Context): LabelDrawerFactory {
        return LabelDrawerFactory(context)
    }

    @Singleton
    @Provides
    fun provideAppVersionChecker(connectionProvider: ConnectionProvider): HttpAppVersionChecker {
        return HttpAppVersionChecker(connectionProvider)
    }

    @Singleton
    @Provides
    fun provideDeviceRegistrationService(
        bus: EventBus,
        connectionProvider: ConnectionProvider,
        labelPrinterService: LabelPrinterService,
        authenticationService: AuthenticationService
    ): DeviceRegistrationService {
        return DeviceRegistrationService(
            bus,
            connectionProvider,
            labelPrinterService,
            authenticationService
        )
    }

    @Singleton
    @Provides
    fun provideAuthenticationService(connectionProvider: ConnectionProvider): AuthenticationService {
        return HttpAuthenticationService(connectionProvider)
    }
}
