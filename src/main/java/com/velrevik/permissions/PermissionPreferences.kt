/*
 * Marks permission keys as requested in private shared preferences; a key never marked reads back
 * as false.
 */
package com.velrevik.permissions

import android.content.Context

internal interface PermissionPreferences {

    fun Context.setPermissionRequested(key: String) {
        getSharedPreferences(PERMISSION_PREF, Context.MODE_PRIVATE).edit().apply {
            putBoolean(key, true)
            // apply() updates memory at once and writes to disk in the background.
            apply()
        }
    }

    fun Context.isPermissionWasRequested(key: String): Boolean =
        getSharedPreferences(PERMISSION_PREF, Context.MODE_PRIVATE).getBoolean(key, false)

    companion object {
        const val PERMISSION_PREF = "permission_pref"
    }
}
