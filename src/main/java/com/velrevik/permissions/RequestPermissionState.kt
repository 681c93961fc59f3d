/*
 * Tracks requested permissions; lookup keeps every entry whose name was asked, duplicates
 * included.
 */
package com.velrevik.permissions

internal data class RequestPermissionState(val requestedPermissions: List<Permission> = emptyList()) {
    fun findRequestedPermissions(permissions: List<String>) =
        requestedPermissions.filter { it.name in permissions }
}
