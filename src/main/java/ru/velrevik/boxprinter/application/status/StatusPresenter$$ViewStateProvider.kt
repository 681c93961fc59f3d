/*
 * Supplies Moxy with a new StatusView state object each time one is requested for StatusPresenter.
 */
package ru.velrevik.boxprinter.application.status

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `StatusPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `StatusView$$State`()
}
