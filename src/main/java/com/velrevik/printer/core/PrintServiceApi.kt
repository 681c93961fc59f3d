package com.velrevik.printer.core

import android.content.Context
import android.content.Intent
import android.os.Build
import com.velrevik.printer.core.entity.Payload
import com.velrevik.printer.coreapi.PrintParams

/**
 * Forwards requests to PrintService as intents. The service dispatches on the action string.
 */
class PrintServiceApi(private val context: Context) {

    fun startService() {
        context.startService(Intent(context, PrintService::class.java).apply {
            action = "ACTION_CONNECT_TO_DRIVER"
        })
        // From API 26 a second start without an action goes through startForegroundService, so
        // PrintService must call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(
                Intent(context, PrintService::class.java)
            )
        }
    }

    /**
     * Extras missing from the caller's intent are forwarded as null.
     */
    fun printFakeSticker(intent: Intent) {
        val stickerId = intent.getStringExtra("STICKER_ID")
        val stickerInfo = intent.getStringExtra("STICKER_INFO")
        val payload = intent.getParcelableExtra<Payload>("PAYLOAD")
        // PrintParams travels under the key "ROTATION_ANGLE". The service must read that same key.
        val printParams = intent.getParcelableExtra<PrintParams>("ROTATION_ANGLE")
        val template = intent.getStringExtra("TEMPLATE")

        context.startService(
            Intent(context, PrintService::class.java).apply {
                action = "ACTION_FAKE_PRINT"
                putExtra("STICKER_INFO", stickerInfo)
                putExtra("STICKER_ID", stickerId)
                putExtra("PAYLOAD", payload)
                putExtra("ROTATION_ANGLE", printParams)
                putExtra("TEMPLATE", template)
            }
        )
    }

    fun printSticker(intent: Intent) {
        val stickerId = intent.getStringExtra("STICKER_ID")
        val payload = intent.getParcelableExtra<Payload>("PAYLOAD")
        val printParams = intent.getParcelableExtra<PrintParams>("ROTATION_ANGLE")
        // Defaults to one sticker when the caller sets no count.
        val count = intent.getIntExtra("STICKER_COUNT", 1)
        val template = intent.getStringExtra("TEMPLATE")

        context.startService(
            Intent(context, PrintService::class.java).apply {
                action = "ACTION_PRINT_PICTURE"
                putExtra("STICKER_ID", stickerId)
                putExtra("PAYLOAD", payload)
                putExtra("ROTATION_ANGLE", printParams)
                putExtra("STICKER_COUNT", count)
                putExtra("TEMPLATE", template)
            }
        )
    }

    fun informService(action: String) {
        context.startService(Intent(context, PrintService::class.java).apply {
            this.action = action
        })
    }
}
