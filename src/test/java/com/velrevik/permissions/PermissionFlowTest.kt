/*
 * Runs PermissionFlow against a Robolectric activity, with the test playing the part of Android's
 * permission prompt. collect starts a flow on the main thread and returns a list that keeps
 * filling as prompts are answered. answer checks what was just asked, then replies with grants and
 * rationale flags. The tests check that requestEachPermission asks one permission per prompt and
 * requestPermission asks in one batch, and that held or forever-denied permissions are not asked
 * again.
 */
package com.velrevik.permissions

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.velrevik.permissions.PermissionStatus.DENIED
import com.velrevik.permissions.PermissionStatus.DENIED_FOREVER
import com.velrevik.permissions.PermissionStatus.GRANTED
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val flow = PermissionFlow(activity)

    /**
     * CAMERA is held before any request, so both tests expect it to be reported granted without
     * being asked.
     */
    init {
        shadowOf(app).grantPermissions(CAMERA)
    }

    /**
     * Idling the main looper runs the collector until the flow waits on its first prompt. Later
     * elements land in the returned list when answer runs the looper again.
     */
    private fun <T> collect(flow: Flow<T>): List<T> = mutableListOf<T>().also {
        GlobalScope.launch(Dispatchers.Main) { flow.toList(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Checks that Android was just asked for [asked], in one prompt, and answers it: [granted] become granted,
     * the rest are refused, with Android showing a rationale next time when [rationale].
     */
    private fun answer(asked: List<String>, granted: List<String> = emptyList(), rationale: Boolean = false) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(asked, request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        // In the expectations below, a refusal with rationale false comes out DENIED_FOREVER and a
        // refusal with rationale true comes out DENIED.
        asked.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
        // Results follow the asked order: asking LOCATION and AUDIO with only LOCATION granted
        // gives GRANTED, then DENIED.
        activity.answerPermissionPrompt(IntArray(asked.size) { if (asked[it] in granted) PERMISSION_GRANTED else PERMISSION_DENIED })
    }

    private fun List<Permission>.statuses() = map { it.name to it.status }

    @Test
    fun requestEachPermissionAsksOneAtATimeAndPassesGrantedAndDeniedForeverThrough() {
        val first = collect(flow.requestEachPermission(ACCESS_FINE_LOCATION, RECORD_AUDIO))
        // The second prompt only appears after the first is answered, so answering in this order
        // proves the permissions are asked one at a time.
        answer(listOf(ACCESS_FINE_LOCATION), rationale = false)
        answer(listOf(RECORD_AUDIO), rationale = true)
        assertEquals(listOf(ACCESS_FINE_LOCATION to DENIED_FOREVER, RECORD_AUDIO to DENIED), first.statuses())

        // Only the permission refused with a rationale is asked again.
        val second = collect(flow.requestEachPermission(CAMERA, ACCESS_FINE_LOCATION, RECORD_AUDIO))
        // Only RECORD_AUDIO is prompted, because CAMERA is held and ACCESS_FINE_LOCATION was
        // refused without a rationale. The results still list all three in request order.
        answer(listOf(RECORD_AUDIO), granted = listOf(RECORD_AUDIO))
        assertEquals(
            listOf(CAMERA to GRANTED, ACCESS_FINE_LOCATION to DENIED_FOREVER, RECORD_AUDIO to GRANTED),
            second.statuses()
        )
    }

    @Test
    fun requestPermissionAsksForWhatIsNotGrantedInOneBatch() {
        val results = collect(flow.requestPermission(ACCESS_FINE_LOCATION, CAMERA, RECORD_AUDIO))
        // CAMERA is left out of the batch because it is already held.
        answer(listOf(ACCESS_FINE_LOCATION, RECORD_AUDIO), granted = listOf(ACCESS_FINE_LOCATION), rationale = true)
        val result = results.single()
        // The result lists the asked permissions first, in asked order, then CAMERA.
        assertEquals(
            listOf(ACCESS_FINE_LOCATION to GRANTED, RECORD_AUDIO to DENIED, CAMERA to GRANTED),
            result.permissions.statuses()
        )
        // One refusal makes the whole result not granted, while isGranted with names checks only
        // those names.
        assertFalse(result.isGranted)
        assertTrue(result.isGranted(ACCESS_FINE_LOCATION, CAMERA))

        // A request that Android interrupts (empty answer) grants nothing.
        val interrupted = collect(flow.requestPermission(READ_CONTACTS))
        // Answered directly with an empty array, which answerPermissionPrompt also turns into an
        // empty names list.
        activity.answerPermissionPrompt(IntArray(0))
        assertFalse(interrupted.single().isGranted)
    }
}
