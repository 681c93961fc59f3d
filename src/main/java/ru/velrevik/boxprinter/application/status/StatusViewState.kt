/*
 * Implements StatusView as a buffering proxy between a presenter and its views. Each method wraps
 * its arguments in a command object and lets the command queue apply that command's strategy. It
 * then calls the same method directly on every attached view. AddToEndSingleStrategy commands stay
 * queued, one per command class, and Moxy replays them through apply when a view attaches.
 * SkipStrategy commands are not queued. Calls made while no view is attached still update the
 * queue but return before delivery. Every method follows the same shape, so a new view method
 * needs both a command class and an override written this way.
 */
package ru.velrevik.boxprinter.application.status

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.velrevik.boxprinter.application.entity.LabelPrintingFaked
import ru.velrevik.boxprinter.infrastructure.api.LabelPrinterEnvironment

// Records each view command and forwards it to all attached views.
class `StatusView$$State` : MvpViewState<StatusView>(), StatusView {
    /**
     * Holding the optional callback in the command lets apply hand the same function to the view
     * it is given. Under SkipStrategy the command is not queued, so the callback is dropped
     * whenever no view is attached.
     */
    inner class ShowPrinterPermissionRationaleCommand(val callback: (() -> Unit)?) :
        ViewCommand<StatusView>(
            "showPrinterPermissionRationale",
            SkipStrategy::class.java
        ) {
        /**
         * apply targets one given view, unlike the override below, which loops over all attached
         * views itself.
         */
        override fun apply(view: StatusView) {
            view.showPrinterPermissionRationale(callback)
        }
    }

    override fun showPrinterPermissionRationale(callback: (() -> Unit)?) {
        val command = ShowPrinterPermissionRationaleCommand(callback)
        // beforeApply runs before the early return so that the queue reflects the call even with
        // no view attached. For SkipStrategy it leaves the queue unchanged, so this call is simply
        // lost when no view is present.
        viewCommands.beforeApply(command)

        // Returning here also skips afterApply, so the strategy's post-delivery step only runs
        // when some view actually received the call.
        if (hasNotView())
            return

        // Arguments are passed straight to each view rather than through command.apply, with the
        // same effect.
        views.forEach {
            it.showPrinterPermissionRationale(callback)
        }

        // afterApply comes last, after every attached view has been called.
        viewCommands.afterApply(command)
    }

    /**
     * The command has no arguments. AddToEndSingleStrategy removes the earlier instance of this
     * class before appending the new one, so repeated calls leave a single queue entry.
     */
    inner class ShowPrinterSearchingCommand : ViewCommand<StatusView>(
        "showPrinterSearching",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showPrinterSearching()
        }
    }

    /**
     * Example: the calls searching, connected, searching leave the queue holding connected then
     * searching. The first searching entry is removed when the second is appended, and a newly
     * attached view replays the two in that order.
     */
    override fun showPrinterSearching() {
        val command = ShowPrinterSearchingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showPrinterSearching()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Each printer status has its own command class, so reconnecting does not displace a queued
     * searching or connected entry.
     */
    inner class ShowPrinterReconnectingCommand : ViewCommand<StatusView>(
        "showPrinterReconnecting",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showPrinterReconnecting()
        }
    }

    override fun showPrinterReconnecting() {
        val command = ShowPrinterReconnectingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showPrinterReconnecting()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Printing is queued independently of the other printer states. A reattached view may
     * therefore replay several printer states, in the order of their latest calls.
     */
    inner class ShowPrinterPrintingCommand : ViewCommand<StatusView>(
        "showPrinterPrinting",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showPrinterPrinting()
        }
    }

    override fun showPrinterPrinting() {
        val command = ShowPrinterPrintingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showPrinterPrinting()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowPrinterNotReadyCommand : ViewCommand<StatusView>(
        "showPrinterNotReady",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showPrinterNotReady()
        }
    }

    override fun showPrinterNotReady() {
        val command = ShowPrinterNotReadyCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showPrinterNotReady()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Connected and not-connected are distinct classes, so neither removes the other from the
     * queue. Only call order decides which one replays last.
     */
    inner class ShowPrinterConnectedCommand : ViewCommand<StatusView>(
        "showPrinterConnected",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showPrinterConnected()
        }
    }

    override fun showPrinterConnected() {
        val command = ShowPrinterConnectedCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showPrinterConnected()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowPrinterNotConnectedCommand : ViewCommand<StatusView>(
        "showPrinterNotConnected",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showPrinterNotConnected()
        }
    }

    override fun showPrinterNotConnected() {
        val command = ShowPrinterNotConnectedCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showPrinterNotConnected()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Auth commands follow the same per-class replacement and are independent of the printer
     * entries.
     */
    inner class ShowAuthRegisteredCommand : ViewCommand<StatusView>(
        "showAuthRegistered",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showAuthRegistered()
        }
    }

    override fun showAuthRegistered() {
        val command = ShowAuthRegisteredCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showAuthRegistered()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Calling showAuthRegistration twice keeps one entry, placed at the position of the second
     * call.
     */
    inner class ShowAuthRegistrationCommand : ViewCommand<StatusView>(
        "showAuthRegistration",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showAuthRegistration()
        }
    }

    override fun showAuthRegistration() {
        val command = ShowAuthRegistrationCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showAuthRegistration()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowAuthRecoveringCommand : ViewCommand<StatusView>(
        "showAuthRecovering",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showAuthRecovering()
        }
    }

    override fun showAuthRecovering() {
        val command = ShowAuthRecoveringCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showAuthRecovering()
        }

        viewCommands.afterApply(command)
    }

    /**
     * The Boolean is captured at call time. A later call replaces this entry, so replay uses only
     * the most recent state.
     */
    inner class ShowFakePrinterStateCommand(val state: Boolean) : ViewCommand<StatusView>(
        "showFakePrinterState",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showFakePrinterState(state)
        }
    }

    override fun showFakePrinterState(state: Boolean) {
        val command = ShowFakePrinterStateCommand(state)
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showFakePrinterState(state)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The command keeps the list reference passed to the call and hands that same reference to
     * apply on replay.
     */
    inner class ShowLabelsPrintingFakedCommand(val labels: List<LabelPrintingFaked>) :
        ViewCommand<StatusView>(
            "showLabelsPrintingFaked",
            AddToEndSingleStrategy::class.java
        ) {
        override fun apply(view: StatusView) {
            view.showLabelsPrintingFaked(labels)
        }
    }

    /**
     * Each call replaces the queued list entirely, and earlier lists are not merged in.
     */
    override fun showLabelsPrintingFaked(labels: List<LabelPrintingFaked>) {
        val command = ShowLabelsPrintingFakedCommand(labels)
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showLabelsPrintingFaked(labels)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The message is stored only for direct delivery. With SkipStrategy, a toast sent while no
     * view is attached is discarded rather than shown on reattach.
     */
    inner class ShowToastNotificationCommand(val msg: String) : ViewCommand<StatusView>(
        "showToastNotification",
        SkipStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showToastNotification(msg)
        }
    }

    override fun showToastNotification(msg: String) {
        val command = ShowToastNotificationCommand(msg)
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showToastNotification(msg)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Show and hide of the environment dialog are separate classes. After show then hide, both
     * stay queued and a reattached view replays the show followed by the hide. After show, hide,
     * show, the first show is removed, leaving hide then show.
     */
    inner class ShowEnvironmentDialogCommand(val environment: LabelPrinterEnvironment) :
        ViewCommand<StatusView>(
            "showEnvironmentDialog",
            AddToEndSingleStrategy::class.java
        ) {
        override fun apply(view: StatusView) {
            view.showEnvironmentDialog(environment)
        }
    }

    override fun showEnvironmentDialog(environment: LabelPrinterEnvironment) {
        val command = ShowEnvironmentDialogCommand(environment)
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showEnvironmentDialog(environment)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Hide carries no environment, so on replay it acts on whatever the preceding show entry
     * produced.
     */
    inner class HideEnvironmentDialogCommand : ViewCommand<StatusView>(
        "hideEnvironmentDialog",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.hideEnvironmentDialog()
        }
    }

    override fun hideEnvironmentDialog() {
        val command = HideEnvironmentDialogCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.hideEnvironmentDialog()
        }

        viewCommands.afterApply(command)
    }

    /**
     * App info pairs with hideAppInfo exactly as the environment dialog pairs with its hide
     * command, with the same replay order rules.
     */
    inner class ShowAppInfoCommand(val info: AppInfo) :
        ViewCommand<StatusView>(
            "showAppInfo",
            AddToEndSingleStrategy::class.java
        ) {
        override fun apply(view: StatusView) {
            view.showAppInfo(info)
        }
    }

    override fun showAppInfo(info: AppInfo) {
        val command = ShowAppInfoCommand(info)
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showAppInfo(info)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Hiding app info does not clear the queued showAppInfo entry. Both remain and replay in call
     * order.
     */
    inner class HideAppInfoCommand : ViewCommand<StatusView>(
        "hideAppInfo",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.hideAppInfo()
        }
    }

    override fun hideAppInfo() {
        val command = HideAppInfoCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.hideAppInfo()
        }

        viewCommands.afterApply(command)
    }

    /**
     * There is no matching hide command, and nothing in this class removes this entry. Once
     * called, it stays queued and is replayed to views that attach later.
     */
    inner class ShowAppUpdateRequiredCommand : ViewCommand<StatusView>(
        "showAppUpdateRequired",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: StatusView) {
            view.showAppUpdateRequired()
        }
    }

    /**
     * Repeated calls here only move the single queued entry to the end of the queue.
     */
    override fun showAppUpdateRequired() {
        val command = ShowAppUpdateRequiredCommand()
        viewCommands.beforeApply(command)

        if (hasNotView())
            return

        views.forEach {
            it.showAppUpdateRequired()
        }

        viewCommands.afterApply(command)
    }
}
