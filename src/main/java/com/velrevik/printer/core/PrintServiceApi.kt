/*
 * Forwards printing requests to PrintService by copying extras from an incoming Intent into a new
 * service Intent with the matching action. startService asks the service to connect to its driver,
 * printSticker and printFakeSticker relay a sticker's data, and informService sends a bare action
 * string. Nothing is validated here: an absent string or parcelable extra is read as null and
 * passed on as null.
 */
package com.velrevik.printer.core

import android.content.Context
import android.content.Intent
import android.os.Build
import com.velrevik.printer.core.entity.Payload
import com.velrevik.printer.coreapi.PrintParams

class PrintServiceApi(private val context: Context) {

    fun startService() {
        context.startService(Intent(context, PrintService::class.java).apply {
            action = PrintService.ACTION_CONNECT_TO_DRIVER
        })
        // From API 26 on, a second Intent with no action is also sent through
        // startForegroundService, and the platform then expects the service to call
        // startForeground within a short time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(
                Intent(context, PrintService::class.java)
            )
        }
    }

    /**
     * Unlike printSticker, this forwards the sticker info text but no count.
     */
    fun printFakeSticker(intent: Intent) {
        val stickerId = intent.getStringExtra(PrintService.STICKER_ID)
        val stickerInfo = intent.getStringExtra(PrintService.STICKER_INFO)
        val payload = intent.getParcelableExtra<Payload>(PrintService.PAYLOAD)
        // PrintParams travels under PRINT_PARAMS, whose value is "ROTATION_ANGLE".
        val printParams = intent.getParcelableExtra<PrintParams>(PrintService.PRINT_PARAMS)
        val template = intent.getStringExtra(PrintService.TEMPLATE)

        context.startService(
            Intent(context, PrintService::class.java).apply {
                action = PrintService.ACTION_FAKE_PRINT
                putExtra(PrintService.STICKER_INFO, stickerInfo)
                putExtra(PrintService.STICKER_ID, stickerId)
                putExtra(PrintService.PAYLOAD, payload)
                putExtra(PrintService.PRINT_PARAMS, printParams)
                putExtra(PrintService.TEMPLATE, template)
            }
        )
    }

    fun printSticker(intent: Intent) {
        val stickerId = intent.getStringExtra(PrintService.STICKER_ID)
        val payload = intent.getParcelableExtra<Payload>(PrintService.PAYLOAD)
        val printParams = intent.getParcelableExtra<PrintParams>(PrintService.PRINT_PARAMS)
        // Defaults to 1 when the caller sent no STICKER_COUNT.
        val count = intent.getIntExtra(PrintService.STICKER_COUNT, 1)
        val template = intent.getStringExtra(PrintService.TEMPLATE)

        context.startService(
            Intent(context, PrintService::class.java).apply {
                action = PrintService.ACTION_PRINT_PICTURE
                putExtra(PrintService.STICKER_ID, stickerId)
                putExtra(PrintService.PAYLOAD, payload)
                putExtra(PrintService.PRINT_PARAMS, printParams)
                putExtra(PrintService.STICKER_COUNT, count)
                putExtra(PrintService.TEMPLATE, template)
            }
        )
    }

    /**
     * Attaches no extras; the action string is passed through unchecked.
     */
    fun informService(action: String) {
        context.startService(Intent(context, PrintService::class.java).apply {
            this.action = action
        })
    }
}
