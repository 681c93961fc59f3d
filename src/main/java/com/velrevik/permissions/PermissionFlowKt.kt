@file:JvmName("PermissionFlowKt")

package com.velrevik.permissions

/**
 * All granted permissions
 * */
fun PermissionResult.granted(): List<Permission> =
    permissions.filter(Permission::granted)

/**
 * Check if all permissions were granted
 * */
fun PermissionResult.isGranted(vararg permissions: String): Boolean =
    granted().map(Permission::name).containsAll(permissions.asList())

/**
 * Check if every permission named in the result was granted; an empty result (a request Android
 * interrupted) grants nothing
 * */
val PermissionResult.isGranted: Boolean
    get() = permissions.isNotEmpty() && isGranted(*permissions.map(Permission::name).toTypedArray())
