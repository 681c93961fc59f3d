package com.velrevik.printer.zebraprint

import android.app.Application
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velrevik.printer.core.PrintService
import com.velrevik.printer.core.R
import com.velrevik.printer.core.settings.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Test and start-runner helper: runs PrintService for the intents the app starts, as Android would, and fills in the
 * printer settings screen as a user does.
 */
class PrintServiceRunner(private val app: Application) {
    val service = Robolectric.buildService(PrintService::class.java).create()
    private var startId = 0

    /** Hands PrintService the intents started for it so far; returns their actions. */
    fun deliver(): List<String> {
        val actions = mutableListOf<String>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return actions
            if (intent.component?.className != PrintService::class.java.name) continue
            intent.action?.let { actions.add(it) }
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Types what is given, picks the printer in the "change printer" list, taps Apply; returns the actions sent. */
    fun applySettings(settings: SettingsActivity, ip: String? = null, printer: String? = null, height: String? = null): List<String> {
        ip?.let { settings.findViewById<EditText>(R.id.etPrinterIp).setText(it) }
        height?.let { settings.findViewById<EditText>(R.id.etBeltHeight).setText(it) }
        printer?.let { name ->
            settings.findViewById<TextView>(R.id.btnChangePrinter).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        }
        settings.findViewById<TextView>(R.id.btnApply).performClick()
        return deliver()
    }
}
