package com.velrevik.permissions

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.Flow

interface PermissionFlow {

    /**
     * Asks for the permissions one at a time, emitting each one's outcome.
     */
    fun requestEachPermission(vararg permissions: String): Flow<Permission>

    /**
     * Asks for every permission not granted yet in one batch, emitting one result for all.
     */
    fun requestPermission(vararg permissions: String): Flow<PermissionResult>

    companion object {
        /**
         * Requests are made through a headless fragment of the activity.
         */
        operator fun invoke(activity: FragmentActivity): PermissionFlow =
            PermissionFlowImpl(FragmentPermissionImplementationProvider(activity))
    }
}
