/*
 * Supplies the PermissionImplementation that PermissionFlowImpl reads on every call.
 */
package com.velrevik.permissions

internal interface PermissionImplementationProvider {
    val implementation: PermissionImplementation
}
