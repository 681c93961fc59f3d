/*
 * Asks Android for runtime permissions through a fragment and turns the answers into Permission
 * values. ensurePermission stores a deferred, clears the asked permissions from the state, sends
 * the request and suspends. onRequestPermissionsResult marks each answered permission as
 * requested, records the outcomes and completes the deferred, which resumes the flow so it can
 * emit them. A status is decided by the granted check first, then by whether the permission was
 * ever requested, then by whether a rationale should be shown.
 */
package com.velrevik.permissions

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Headless fragment that asks Android for runtime permissions and keeps the answers.
 */
internal class PermissionFragment : Fragment(), PermissionImplementation, PermissionPreferences,
    RequestPermissionStateMutator {

    private var state = RequestPermissionState()
    private var pendingRequest: CompletableDeferred<Unit>? = null

    override fun getPermission(permission: String): Permission =
        Permission(permission, getPermissionStatus(permission), requireContext().isPermissionWasRequested(permission))

    override fun ensurePermission(permissions: List<String>): Flow<Permission> = flow {
        val request = CompletableDeferred<Unit>()
        pendingRequest = request
        state = state.clearPermissions(permissions)
        requestPermissions(permissions.toTypedArray(), REQUEST_CODE)
        // Suspends until onRequestPermissionsResult completes this deferred for REQUEST_CODE.
        request.await()
        emitAll(state.findRequestedPermissions(permissions).asFlow())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // Marked only once Android has answered, so a denial can be told from a first ask.
        permissions.forEach { requireContext().setPermissionRequested(it) }
        state = state.updatePermissions(permissions, grantResults, ::getPermissionStatus)
        pendingRequest?.complete(Unit)
        pendingRequest = null
    }

    private fun getPermissionStatus(permission: String): PermissionStatus = when {
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED ->
            PermissionStatus.GRANTED
        // Checked before the rationale because shouldShowRequestPermissionRationale is false
        // before the first ask, so a permission never asked would otherwise read as
        // DENIED_FOREVER.
        !requireContext().isPermissionWasRequested(permission) -> PermissionStatus.NOT_ASKED
        shouldShowRequestPermissionRationale(permission) -> PermissionStatus.DENIED
        else -> PermissionStatus.DENIED_FOREVER
    }

    companion object {
        const val TAG = "com.velrevik.permissions.PermissionFragment"
        private const val REQUEST_CODE = 42
    }
}
