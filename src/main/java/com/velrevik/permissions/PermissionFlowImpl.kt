/*
 * Answers permission requests through the implementation the provider supplies.
 * requestEachPermission yields one Permission per name, asking only where the status allows it,
 * while requestPermission asks for the denied ones together and returns one PermissionResult.
 */
package com.velrevik.permissions

import com.velrevik.core.functional.next
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.fold

internal class PermissionFlowImpl(private val impl: PermissionImplementationProvider) : PermissionFlow {

    private fun ensurePermission(vararg permissions: String): Flow<Permission> =
        impl.implementation.ensurePermission(permissions.asList())

    private fun getPermission(permission: String): Permission =
        impl.implementation.getPermission(permission)

    override fun requestEachPermission(vararg permissions: String): Flow<Permission> =
        flowOf(*permissions)
            .next(::getPermission)
            .flatMapConcat { permission ->
                if (permission.status.canRequest) {
                    ensurePermission(permission.name)
                } else {
                    flowOf(permission)
                }
            }

    override fun requestPermission(vararg permissions: String): Flow<PermissionResult> = flow {
        val all = permissions.map(::getPermission)
        val denied = all.filter(Permission::denied)
        val notDenied = all.filterNot(Permission::denied)
        if (denied.isEmpty()) {
            emit(PermissionResult(notDenied))
        } else {
            val granting = ensurePermission(*denied.map(Permission::name).toTypedArray())
            emit(granting.aggregate(notDenied))
        }
    }

    /**
     * Requested results come first in emission order, then the given list: emitted A, B plus [C]
     * gives [A, B, C], and an empty flow gives [C].
     */
    private suspend fun Flow<Permission>.aggregate(permissions: List<Permission>): PermissionResult =
        fold(PermissionResult(emptyList())) { acc, value ->
            acc.copy(acc.permissions + value)
        }.let { acc ->
            acc.copy(acc.permissions + permissions)
        }
}
