/*
 * Holds the permissions one request produced, in the order gathered.
 */
package com.velrevik.permissions

data class PermissionResult(val permissions: List<Permission>)
