/*
 * Shows the printer connection state as a tinted printer icon with a status line, plus a connect
 * button that callers show, hide and wire separately. Each constructor inflates the same layout
 * and binds the child views. Each show method tints the icon, sets the status text and sets the
 * container's enabled flag, which is true only after showNotFound. None of the status methods
 * change the connect button's visibility, so callers pair them with showConBtn or hideConBtn
 * themselves.
 */
package ru.velrevik.boxprinter.application.status.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import ru.velrevik.boxprinter.R

class PrinterConnectionView : FrameLayout {

    private lateinit var panel: ConstraintLayout
    private lateinit var image: ImageView
    private lateinit var connectionStatus: TextView
    private lateinit var btnConnect: Button

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_printer_connection, this)
        panel = findViewById(R.id.printer_status_panel)
        image = findViewById(R.id.printer_image)
        connectionStatus = findViewById(R.id.printer_connection_status)
        btnConnect = findViewById(R.id.btnConnect)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_printer_connection, this)
        panel = findViewById(R.id.printer_status_panel)
        image = findViewById(R.id.printer_image)
        connectionStatus = findViewById(R.id.printer_connection_status)
        btnConnect = findViewById(R.id.btnConnect)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_printer_connection, this)
        panel = findViewById(R.id.printer_status_panel)
        image = findViewById(R.id.printer_image)
        connectionStatus = findViewById(R.id.printer_connection_status)
        btnConnect = findViewById(R.id.btnConnect)
    }

    /**
     * Replaces any earlier listener on the button. The clicked view is dropped, so clickAction
     * takes no arguments.
     */
    fun onConBtnClick(clickAction: () -> Unit) {
        btnConnect.setOnClickListener { clickAction() }
    }

    fun showConBtn() {
        btnConnect.visibility = View.VISIBLE
    }

    fun hideConBtn() {
        btnConnect.visibility = View.GONE
    }

    fun showPrinterSearching() {
        // Searching and reconnecting share the same blue tint and differ only in their text.
        DrawableCompat.setTint(image.drawable, ContextCompat.getColor(context, android.R.color.holo_blue_dark))
        connectionStatus.setText(R.string.connection)
        // This sets the enabled flag on this container only. ViewGroup does not pass it down to
        // btnConnect, so the button can still be tapped while it is visible.
        isEnabled = false
    }

    fun showPrinterReconnecting() {
        DrawableCompat.setTint(image.drawable, ContextCompat.getColor(context, android.R.color.holo_blue_dark))
        connectionStatus.setText(R.string.reconnecting)
        isEnabled = false
    }

    fun showPrinterPrinting() {
        // Printing and connected share colorPrimary, so only the text tells them apart.
        DrawableCompat.setTint(image.drawable, ContextCompat.getColor(context, R.color.colorPrimary))
        connectionStatus.setText(R.string.printing)
        isEnabled = false
    }

    fun showPrinterNotReady() {
        DrawableCompat.setTint(image.drawable, ContextCompat.getColor(context, R.color.colorAccent))
        connectionStatus.setText(R.string.not_ready)
        isEnabled = false

    }

    fun showPrinterConnected() {
        DrawableCompat.setTint(image.drawable, ContextCompat.getColor(context, R.color.colorPrimary))
        connectionStatus.setText(R.string.connected)
        isEnabled = false
    }

    fun showNotFound() {
        DrawableCompat.setTint(image.drawable, ContextCompat.getColor(context, android.R.color.darker_gray))
        connectionStatus.setText(R.string.not_found)
        // Not found is the only state that sets the view enabled; every other show method disables
        // it.
        isEnabled = true
    }
}
