package ru.velrevik.gprinter.infrastructure

import android.view.View

/**
 * GONE also frees the view's layout space, unlike INVISIBLE.
 */
fun View.switchVisibility(shouldBeVisible: Boolean) {
    visibility = if (shouldBeVisible)
        View.VISIBLE
    else
        View.GONE
}
