/*
 * Dagger singleton component built from six modules. It hands out the status presenter, the app
 * instance id provider and the connection provider, and fills the @Inject fields of the main
 * activity and the notification service. PrinterModule has no no-argument constructor, so its
 * instance must be passed to the component builder.
 */
package ru.velrevik.boxprinter.di

import dagger.Component

import javax.inject.Singleton

import ru.velrevik.boxprinter.application.MainActivity
import ru.velrevik.boxprinter.application.NotificationRunnerService
import ru.velrevik.boxprinter.application.status.StatusPresenter
import ru.velrevik.boxprinter.di.modules.ContextModule
import ru.velrevik.boxprinter.di.modules.InfrastructureModule
import ru.velrevik.boxprinter.di.modules.NavigationModule
import ru.velrevik.boxprinter.di.modules.PrinterModule
import ru.velrevik.boxprinter.di.modules.StatusModule
import ru.velrevik.boxprinter.infrastructure.AppInstanceIdProvider
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider
import ru.velrevik.gprinter.di.modules.UtilsModule

@Singleton
@Component(modules = [ContextModule::class, InfrastructureModule::class, StatusModule::class, PrinterModule::class, NavigationModule::class, UtilsModule::class])
interface AppComponent {

    fun statusPresenter(): StatusPresenter

    /**
     * Call this before the activity reads any of its injected fields.
     */
    fun inject(mainActivity: MainActivity)

    fun inject(service: NotificationRunnerService)

    fun appInstanceIdProvider(): AppInstanceIdProvider
    fun connectionProvider(): ConnectionProvider
}
