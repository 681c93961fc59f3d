/*
 * Shows an update prompt and passes taps on its button to a callback the caller supplies. Each of
 * the three constructors inflates the same layout into this frame and looks up the button. The
 * button field is therefore always set before setOnUpdateClickListener can be called.
 */
package ru.velrevik.boxprinter.application.status.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import ru.velrevik.boxprinter.R

class AppUpdateRequiredView : FrameLayout {

    private val button: Button
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_app_update_required, this)
        button = findViewById(R.id.button)
        button.visibility = if ("GP" == "GP") View.VISIBLE else View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_app_update_required, this)
        button = findViewById(R.id.button)
        button.visibility = if ("GP" == "GP") View.VISIBLE else View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_app_update_required, this)
        button = findViewById(R.id.button)
        button.visibility = if ("GP" == "GP") View.VISIBLE else View.GONE
    }

    /**
     * Replaces any earlier listener on the button. The callback receives the clicked button view,
     * not this container.
     */
    fun setOnUpdateClickListener(callback: (View) -> Unit) {
        button.setOnClickListener{callback(it)}
    }
}
