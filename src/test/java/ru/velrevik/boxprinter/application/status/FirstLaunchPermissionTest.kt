/*
 * Checks the connect button on first launch. Tapping it asks for fine location; a denial shows a
 * toast and keeps the button, while a grant hides the button and tells PrintService to connect
 * once. A later launch with the permission already granted connects without showing the button.
 * printServiceStarts drains Robolectric's started-service queue, so each call counts only what was
 * started since the previous call.
 */
package ru.velrevik.boxprinter.application.status

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.View
import android.widget.Button
import com.velrevik.permissions.answerPermissionPrompt
import com.velrevik.printer.core.PrintService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.velrevik.boxprinter.R
import ru.velrevik.boxprinter.application.MainActivity

@RunWith(RobolectricTestRunner::class)
class FirstLaunchPermissionTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Idles after setup so the start-up work posted to the main looper has run.
     */
    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /** How many times PrintService was told to connect since the last call. */
    private fun printServiceStarts() = generateSequence { shadowOf(app).nextStartedService }
        .count { it.component?.className == PrintService::class.java.name && it.action == "ACTION_CONNECT_TO_DRIVER" }

    /** Taps the connect button and answers Android's permission prompt. */
    private fun MainActivity.tapConnectAndAnswer(granted: Boolean) {
        findViewById<Button>(R.id.btnConnect).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(this).lastRequestedPermission
        // The activity must have asked for exactly one permission, fine location.
        assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Granting in the shadow app first makes later permission checks agree with the answer
        // given.
        if (granted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The result array holds a single code, matching the single permission requested.
        answerPermissionPrompt(intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
    }

    @Test
    fun connectButtonAsksForLocationThenStartsPrintService() {
        val first = launch()
        val button = first.findViewById<Button>(R.id.btnConnect)
        assertEquals(View.VISIBLE, button.visibility)
        // Nothing is started before the user taps connect.
        assertEquals(0, printServiceStarts())

        first.tapConnectAndAnswer(granted = false)
        assertEquals(app.getString(R.string.permissions_not_granted_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, button.visibility)
        // A denial starts nothing and keeps the button for another try.
        assertEquals(0, printServiceStarts())

        first.tapConnectAndAnswer(granted = true)
        assertEquals(View.GONE, button.visibility)
        assertEquals(1, printServiceStarts())

        // The next launch starts the service without offering the button.
        val next = launch()
        assertEquals(View.GONE, next.findViewById<Button>(R.id.btnConnect).visibility)
        // The count of 1 comes from this launch alone, since the previous call drained the queue.
        assertEquals(1, printServiceStarts())
    }
}
