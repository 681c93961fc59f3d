/*
 * Builds new RequestPermissionState copies instead of changing one: clearPermissions drops every
 * entry matching any given name, and updatePermissions appends one entry per name.
 */
package com.velrevik.permissions

internal interface RequestPermissionStateMutator {

    private infix fun RequestPermissionState.without(permission: String): RequestPermissionState =
        copy(requestedPermissions = requestedPermissions.filterNot { it.name == permission })

    private infix fun RequestPermissionState.add(permission: Permission): RequestPermissionState =
        copy(requestedPermissions = requestedPermissions + permission)

    fun RequestPermissionState.clearPermissions(
        permissions: List<String>
    ) = permissions.fold(this) { state, permission ->
        state without permission
    }

    /**
     * Statuses come from getPermissionStatus; entries are appended, so a name already in the state
     * is listed twice unless clearPermissions ran first.
     */
    fun RequestPermissionState.updatePermissions(
        permissions: Array<String>,
        grantResults: IntArray,
        getPermissionStatus: (String) -> PermissionStatus
    ): RequestPermissionState = permissions.fold(
        this
    ) { state, permission ->
        state add Permission(permission, getPermissionStatus(permission), true)
    }
}
