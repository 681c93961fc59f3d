package com.velrevik.permissions

/**
 * requested tells whether the app has already asked the user for this permission.
 */
data class Permission(val name: String, val status: PermissionStatus, val requested: Boolean) {
    val granted: Boolean
        get() = status == PermissionStatus.GRANTED

    /**
     * Anything not granted, so requestPermission asks again for it.
     */
    val denied: Boolean
        get() = !granted
}
