/*
 * Declares the status screen's view commands. The interface-level AddToEndSingle applies to every
 * method without its own annotation, so only the latest call of each such method is kept for
 * replay to a view.
 */
package ru.velrevik.boxprinter.application.status

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.Skip
import ru.velrevik.boxprinter.application.entity.LabelPrintingFaked
import ru.velrevik.boxprinter.infrastructure.api.LabelPrinterEnvironment

@AddToEndSingle
interface StatusView:MvpView {
    /**
     * Skip means the rationale reaches only views attached at call time and is never queued for
     * later ones.
     */
    @Skip
    fun showPrinterPermissionRationale(callback: (() -> Unit)? = null)

    fun showPrinterSearching()
    fun showPrinterReconnecting()
    fun showPrinterPrinting()
    fun showPrinterNotReady()
    fun showPrinterConnected()
    fun showPrinterNotConnected()

    fun showAuthRegistered()
    fun showAuthRegistration()
    fun showAuthRecovering()

    fun showFakePrinterState(state: Boolean)
    fun showLabelsPrintingFaked(labels: List<LabelPrintingFaked>)

    /**
     * A toast likewise reaches only views attached when it is sent.
     */
    @Skip
    fun showToastNotification(msg: String)

    fun showEnvironmentDialog(environment: LabelPrinterEnvironment)
    fun hideEnvironmentDialog()

    fun showAppInfo(info: AppInfo)
    fun hideAppInfo()

    fun showAppUpdateRequired()
}
