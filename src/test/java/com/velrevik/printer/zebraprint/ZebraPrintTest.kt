/*
 * Drives printing end to end. Settings are saved through SettingsActivity and applied by
 * PrintServiceRunner, stickers go in through PrintServiceApi, and labels arrive at a ZplPrinter,
 * whose label images the tests compare. Each wait goes through waitUntil, which runs the main
 * looper so broadcasts and posted work reach the service while the printer side runs on other
 * threads. The tests cover reaching settings from the main menu, belt size changes, a label
 * retried after the printer comes back, and the connection states broadcast when the printer
 * refuses.
 */
package com.velrevik.printer.zebraprint

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.velrevik.printer.core.PrintService
import com.velrevik.printer.core.PrintServiceApi
import com.velrevik.printer.core.R
import com.velrevik.printer.core.STATUS
import com.velrevik.printer.core.StatusChanelBroadcastApi
import com.velrevik.printer.core.TaskStatus
import com.velrevik.printer.core.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.velrevik.boxprinter.application.MainActivity
import ru.velrevik.boxprinter.application.entity.StickerEntity
import zplprinter.ZplPrinter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZebraPrintTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A var because labelFailedWhilePrinterIsOffPrintsOnceItIsBack closes it and puts a new one in
     * its place; tearDown closes whichever is current.
     */
    private var printer = ZplPrinter()
    private val runner = PrintServiceRunner(app)

    @After
    fun tearDown() {
        printer.close()
        // The service the runner built is destroyed so it does not carry over into the next test.
        runner.service.destroy()
    }

    @Test
    fun zebraChosenInSettingsPrintsEachLabelOnThePrinterAtTheSetIp() {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Opens settings from the main menu as a user would; the intent that click started is then
        // used to build SettingsActivity.
        shadowOf(main).clickMenuItem(ru.velrevik.boxprinter.R.id.print_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // applySettings returns the actions sent for the new settings, in order: the IP update
        // comes before the driver change.
        assertEquals(listOf("ACTION_UPDATE_PRINTER_IP", "ACTION_CHANGE_DRIVER"),
            runner.applySettings(settings, ip = "127.0.0.1", printer = "Zebra"))
        print("A1", sticker("12-7", "Margherita"))
        val first = nextLabel()
        print("A2", sticker("98-1", "Pepperoni with extra cheese"))
        val second = nextLabel()

        // More than 100 black dots shows the label carries rendered content and not a blank page.
        assertTrue(first.blackDots() > 100)
        // Same belt settings give the same label size, while different stickers must give
        // different pixels.
        assertEquals(first.width to first.height, second.width to second.height)
        assertFalse(first.image.getRGB(0, 0, first.width, first.height, null, 0, first.width)
            .contentEquals(second.image.getRGB(0, 0, second.width, second.height, null, 0, second.width)))
    }

    @Test
    fun settingsShowWhatIsStoredAndANewBeltSizeResizesTheNextLabelWithoutDriverChange() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Before anything is stored, the screen shows an empty IP, belt length 110, belt height 40
        // and the GPrint printer.
        assertEquals(listOf("", "110", "40", "GPrint"), shown(settings))
        runner.applySettings(settings, ip = "127.0.0.1", printer = "Zebra")
        print("C1", sticker("3-3", "Tea"))
        val before = nextLabel()

        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(listOf("127.0.0.1", "110", "40", "Zebra"), shown(again))
        // Changing only the height sends just the belt size action; no driver change follows.
        assertEquals(listOf("ACTION_CHANGE_BELT_SIZE"), runner.applySettings(again, height = "50"))
        // A cleared field keeps the stored size.
        assertEquals(emptyList<String>(), runner.applySettings(Robolectric.buildActivity(SettingsActivity::class.java).setup().get(), height = ""))
        print("C2", sticker("3-3", "Tea"))
        val after = nextLabel()

        // The label is turned by the default 90 degrees: the belt height runs across the printer.
        assertEquals(40 * 8 to 110 * 8, before.width to before.height)
        // Height 40 gives 40 * 8 = 320 dots across and length 110 gives 880 dots along; after the
        // change, 50 gives 400 across while the length stays 880.
        assertEquals(50 * 8 to 110 * 8, after.width to after.height)
    }

    @Test
    fun labelFailedWhilePrinterIsOffPrintsOnceItIsBack() {
        val statuses = mutableListOf<TaskStatus>()
        // Statuses are collected from the start so both the FAILED and the later PRINTED of B2 are
        // caught.
        StatusChanelBroadcastApi.taskStatuses(app).subscribe { statuses.add(it) }
        // The positional arguments are the IP and the printer name.
        runner.applySettings(Robolectric.buildActivity(SettingsActivity::class.java).setup().get(), "127.0.0.1", "Zebra")
        print("B1", sticker("1-1", "Soup"))
        nextLabel()

        // With the printer closed, the next label cannot be delivered and must be reported FAILED.
        printer.close()
        print("B2", sticker("1-2", "Salad"))
        waitUntil { TaskStatus("B2", STATUS.FAILED) in statuses }
        // A new printer takes the old one's place; the test does not print B2 again, so its label
        // must come from the service retrying it.
        printer = ZplPrinter()
        assertTrue(nextLabel().blackDots() > 100)
        waitUntil { TaskStatus("B2", STATUS.PRINTED) in statuses }
    }

    @Test
    fun refusedConnectionReconnectsThenGivesUpDisconnected() {
        // The printer is closed before any settings are applied, so every connection attempt is
        // refused.
        printer.close()
        val states = mutableListOf<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.getStringExtra(PrintService.PRINT_SERVICE_MESSAGE)?.let { states.add(it) }
            }
        }, IntentFilter(PrintService.PRINT_SERVICE_ACTION))
        runner.applySettings(Robolectric.buildActivity(SettingsActivity::class.java).setup().get(), "127.0.0.1", "Zebra")

        // Waits for DISCONNECTED as the latest state after at least one RECONNECTING, so the whole
        // sequence has arrived.
        waitUntil { states.lastOrNull() == PrintService.DISCONNECTED && PrintService.RECONNECTING in states }
        // Messages before the first CONNECTING are dropped; after it, exactly one RECONNECTING
        // must come before the service gives up.
        assertEquals(listOf(PrintService.CONNECTING, PrintService.RECONNECTING, PrintService.DISCONNECTED),
            states.dropWhile { it != PrintService.CONNECTING })
    }

    /**
     * Reads the IP, belt length, belt height and printer name, in the order the assertions list
     * them.
     */
    private fun shown(settings: SettingsActivity) =
        listOf(R.id.etPrinterIp, R.id.etBeltLength, R.id.etBeltHeight, R.id.tvPrinterName)
            .map { settings.findViewById<TextView>(it).text.toString() }

    private fun print(id: String, sticker: StickerEntity) {
        // The template is the app asset label.html read in full, and the sticker travels as a
        // parcelable extra.
        PrintServiceApi(app).printSticker(Intent()
            .putExtra(PrintService.STICKER_ID, id)
            .putExtra(PrintService.PAYLOAD, sticker)
            .putExtra(PrintService.TEMPLATE, app.assets.open("label.html").reader().readText()))
        runner.deliver()
    }

    private fun nextLabel(): ZplPrinter.Label {
        var label: ZplPrinter.Label? = null
        // Polls the printer inside waitUntil so the main looper keeps running between tries; the
        // first non-null label ends the wait.
        waitUntil { label = printer.nextLabel(20); label != null }
        return label!!
    }

    /** Runs the main looper until done, at most 10 s. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs posted callbacks and delivers broadcasts, which
            // otherwise stay queued under Robolectric.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The short sleep gives threads outside the looper time to make progress.
            Thread.sleep(10)
        }
        // If done() has not held within 10 seconds, the test fails.
        throw AssertionError("timed out")
    }

    /**
     * Every field apart from order and product is fixed, so two stickers differ only in those.
     */
    private fun sticker(order: String, product: String) =
        StickerEntity(order, 56L, "Delivery", 42L, product, null, "01.01 12:00. 100 g", 14L, "")
}
