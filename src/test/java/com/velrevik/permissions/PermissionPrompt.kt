package com.velrevik.permissions

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Test helper: answers the activity's last permission prompt with [results] as Android does (through the
 * activity's own dispatch, which also lets it ask again), then runs the posted work.
 */
fun Activity.answerPermissionPrompt(results: IntArray) {
    val request = shadowOf(this).lastRequestedPermission
    val names = if (results.isEmpty()) emptyArray() else request.requestedPermissions
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
    ReflectionHelpers.callInstanceMethod<Unit>(
        Activity::class.java, this, "dispatchRequestPermissionsResult",
        from(Int::class.javaPrimitiveType, request.requestCode), from(Intent::class.java, data)
    )
    shadowOf(Looper.getMainLooper()).idle()
}
