/*
 * Shows the device registration state as a tinted icon, a status text and an optional menu button.
 * Each constructor inflates the same layout and binds the three child views. The show methods
 * switch between the unregistered, recovering and registered looks: they tint the icon, set the
 * text, toggle the menu button and set whether the whole view takes clicks. Callers wire onClick
 * for registering and onRevokeClick for revoking, and the state shown decides which of these the
 * user can reach.
 */
package ru.velrevik.boxprinter.application.status.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import ru.velrevik.boxprinter.R

class DeviceRegistrationView : FrameLayout {

    private lateinit var image: ImageView
    private lateinit var status: TextView
    private lateinit var menuButton: View

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_device_registration, this)
        image = findViewById(R.id.device_registration_image)
        status = findViewById(R.id.device_registration_status)
        menuButton = findViewById(R.id.menu)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_device_registration, this)
        image = findViewById(R.id.device_registration_image)
        status = findViewById(R.id.device_registration_status)
        menuButton = findViewById(R.id.menu)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_device_registration, this)
        image = findViewById(R.id.device_registration_image)
        status = findViewById(R.id.device_registration_status)
        menuButton = findViewById(R.id.menu)
    }

    /**
     * Android's setOnClickListener also marks the view clickable. Calling this after
     * showAuthRecovering or showRegistered therefore re-enables taps until the next show call.
     */
    fun onClick(listener: (View) -> Unit) {
        setOnClickListener { listener(it) }
    }

    /**
     * A fresh popup is built on every press of the menu button. Only the revoke item calls listener,
     * passing the menu button rather than the menu item. Every item click is reported as handled.
     */
    fun onRevokeClick(listener: (View) -> Unit) {
        menuButton.setOnClickListener {
            val menu = PopupMenu(context, it)
            menu.inflate(R.menu.menu_auth)
            menu.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.revoke) listener(it)
                true
            }
            menu.show()
        }
    }

    fun showRegistration() {
        // Tints the drawable the ImageView currently holds; no copy is made here. The colour stays
        // until another show method retints it.
        val drawable = image.drawable
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, android.R.color.darker_gray))
        status.setText(R.string.auth_unregister)
        menuButton.visibility = View.GONE
        // Only the unregistered state lets a tap on the whole view reach the onClick listener. The
        // revoke menu button is visible only after showRegistered.
        isClickable = true
    }

    fun showAuthRecovering() {
        val drawable = image.drawable
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, android.R.color.holo_red_light))
        status.setText(R.string.auth_recovering)
        menuButton.visibility = View.GONE
        isClickable = false
    }

    fun showRegistered() {
        val drawable = image.drawable
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.colorPrimary))
        status.setText(R.string.auth_register)
        menuButton.visibility = View.VISIBLE
        isClickable = false
    }
}
