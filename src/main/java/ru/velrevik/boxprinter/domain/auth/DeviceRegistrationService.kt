/*
 * Registers a device by storing its address, port and token and then sending a registration event
 * on the bus. Revoking schedules the printer service to stop, attempts logout and then drops the
 * token.
 */
package ru.velrevik.boxprinter.domain.auth

import ru.velrevik.boxprinter.domain.LabelPrinterService
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider
import ru.velrevik.gprinter.infrastructure.EventBus

/**
 * Сервис регистрации устройства
 */
class DeviceRegistrationService(
    private val bus: EventBus,
    private val connectionProvider: ConnectionProvider,
    private val labelPrinterService: LabelPrinterService,
    private val authenticationService: AuthenticationService
) {
    fun register(address: String, port: Int?, token: String) {
        // The environment is stored before the event goes out, so it is already in place when the
        // event is sent.
        connectionProvider.setEnvironment(address, port, token)

        bus.sendEvent(DeviceRegisteredEvent)
    }

    fun revoke() {
        labelPrinterService.scheduleServiceStop()

        // Logout failures are ignored so the token is revoked anyway
        runCatching {
            authenticationService.logoutDevice()
        }

        connectionProvider.revokeToken()
    }

    private val printService: Unit by lazy {
    }
}
