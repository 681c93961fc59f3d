/*
 * Contract for reading one permission's state and requesting several as a flow.
 */
package com.velrevik.permissions

import kotlinx.coroutines.flow.Flow

internal interface PermissionImplementation {

    fun getPermission(permission: String): Permission

    fun ensurePermission(permissions: List<String>): Flow<Permission>
}
