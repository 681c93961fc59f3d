/*
 * Shows toasts. The resource id overload looks up the string and delegates, and lengthLong picks
 * LENGTH_LONG over the default LENGTH_SHORT.
 */
package com.velrevik.printer.gprint

import android.content.Context
import android.widget.Toast

fun showToast(context: Context, id: Int, lengthLong: Boolean = false) {
    val message = context.getString(id)
    showToast(context, message, lengthLong)
}

fun showToast(context: Context, text: String, lengthLong: Boolean = false) {
    val length = if (lengthLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    val toast = Toast.makeText(context, text, length)
    toast.show()
}
