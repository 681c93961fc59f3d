/*
 * Starts device registration through StatusInteractor and keeps every resulting subscription in
 * one CompositeDisposable, so close() cancels any still running; subscriptions added after close
 * are disposed at once.
 */
package ru.velrevik.boxprinter.application

import io.reactivex.disposables.CompositeDisposable
import java.io.Closeable
import ru.velrevik.boxprinter.application.status.StatusInteractor

class MainPresenter(private val statusInteractor: StatusInteractor) : Closeable {
    private val compositeDisposable = CompositeDisposable()

    fun handleDeviceRegistration(address: String, port: Int?, token: String) {
        compositeDisposable.add(statusInteractor.handleDeviceRegistration(address, port, token).subscribe())
    }

    override fun close() {
        compositeDisposable.dispose()
    }
}
