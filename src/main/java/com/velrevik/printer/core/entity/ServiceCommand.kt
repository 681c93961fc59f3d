/*
 * A sealed set of commands for the print service. The two print variants carry payload, params and
 * sticker id, StopServiceCommand carries a start id, and the rest are singletons with no data.
 */
package com.velrevik.printer.core.entity

import com.velrevik.printer.coreapi.PrintParams

sealed class ServiceCommand {

    /**
     * storeTimestamp is set at construction and is the value CommandBuffer's freshness check
     * reads.
     */
    data class PrintPictureCommand(
        val payload: Payload,
        val printParams: PrintParams,
        val count: Int,
        val stickerId: String,
        val storeTimestamp: Long = System.currentTimeMillis()
    ) : ServiceCommand()

    data class FakePrintPictureCommand(
        val payload: Payload,
        val printParams: PrintParams,
        val stickerId: String,
        val stickerInfo: String,
    ) : ServiceCommand()

    data class StopServiceCommand(val startId: Int) : ServiceCommand()
    object ConnectToDriverCommand : ServiceCommand()
    object UpdateBeltSizeCommand : ServiceCommand()
    object UpdatePrinterIpCommand : ServiceCommand()
    object ChangeDriverCommand : ServiceCommand()
    object ReconnectToDriverCommand : ServiceCommand()
    object PeriodicReconnectToDriverCommand : ServiceCommand()
}
