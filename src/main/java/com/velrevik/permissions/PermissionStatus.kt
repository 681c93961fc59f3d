/*
 * Permission states, where canRequest is true only for NOT_ASKED and DENIED.
 */
package com.velrevik.permissions

enum class PermissionStatus(val canRequest: Boolean) {
    GRANTED(false),
    NOT_ASKED(true),
    DENIED(true),
    DENIED_FOREVER(false)
}
