/*
 * Runs PrintService end to end under Robolectric with a TscPrinter installed, and checks the jobs
 * that reach it. listen records task status updates and the service's local broadcast messages.
 * runUntil feeds started intents to a single service instance while polling a condition, and print
 * queues a two-copy sticker through PrintServiceApi. The tests cover the TSPL commands and label
 * bitmap, a failed render, buffering while Bluetooth is off, printing again after a not-ready
 * status, reconnect timing on a TestScheduler, scan receiver cleanup, and the main screen's test
 * print and Bluetooth prompt.
 */
package com.velrevik.printer.core

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import btprinter.TscPrinter
import com.velrevik.printer.gprint.ConnectionHelper
import com.velrevik.printer.gprint.callback.BluetoothDeviceCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import ru.velrevik.boxprinter.R
import ru.velrevik.boxprinter.application.MainActivity
import ru.velrevik.boxprinter.application.entity.Customizations
import ru.velrevik.boxprinter.application.entity.StickerEntity
import ru.velrevik.boxprinter.di.modules.ContextModule
import ru.velrevik.boxprinter.infrastructure.api.LabelPrinterEnvironment

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BluetoothPrintTest {
    private val app = RuntimeEnvironment.getApplication()
    private val printer = TscPrinter()
    private val statuses = mutableListOf<TaskStatus>()
    private val messages = mutableListOf<String>()
    /**
     * Created by runUntil on the first PrintService intent and reused after that, so a test sees
     * one service across repeated starts.
     */
    private var service: ServiceController<PrintService>? = null
    /**
     * Incremented per delivered intent so each startCommand gets its own start id.
     */
    private var startId = 0

    @Before
    fun listen() {
        // Subscribed before any test starts the service, so early statuses such as RECEIVED are
        // recorded.
        StatusChanelBroadcastApi.taskStatuses(app).subscribe { statuses.add(it) }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without the message extra fails the test here instead of being
                // recorded as null.
                messages.add(intent.getStringExtra(PrintService.PRINT_SERVICE_MESSAGE)!!)
            }
        }, IntentFilter(PrintService.PRINT_SERVICE_ACTION))
    }

    // The service's reconnect timers outlive it: shutting the schedulers down ends them before the next test.
    @After
    fun stop() {
        service?.destroy()
        Schedulers.shutdown()
        Schedulers.start()
        // Also removes the computation scheduler handler that the reconnect test replaces with a
        // TestScheduler.
        RxJavaPlugins.reset()
    }

    /** Hands the intents started for PrintService to it, as Android does, and runs the main thread meanwhile. */
    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        // Polls in rounds of about 20 ms until done() or the deadline. On timeout, the final
        // assert reports the messages and statuses.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                // Intents for other services are taken off the queue and dropped.
                if (intent.component?.className != PrintService::class.java.name) continue
                val controller = service ?: Robolectric.buildService(PrintService::class.java).create().also { service = it }
                controller.withIntent(intent).startCommand(0, ++startId)
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out; messages $messages, statuses $statuses", done())
    }

    /**
     * The template defaults to the label.html asset, read fresh on each call. STICKER_COUNT 2 is
     * the value jobs[0].copies is checked against.
     */
    private fun print(id: String, product: String, template: String = app.assets.open("label.html").reader().readText()) = PrintServiceApi(app).printSticker(
        Intent().putExtra(PrintService.STICKER_ID, id)
            .putExtra(PrintService.STICKER_COUNT, 2)
            .putExtra(PrintService.PAYLOAD, StickerEntity("7-12", 56L, "Delivery", 42L, product,
                Customizations("+cheese", "ketchup"), "01.01 12:00. 450 g", 14L, "Keep warm"))
            .putExtra(PrintService.TEMPLATE, template)
    )

    private fun printed(id: String) = statuses.contains(TaskStatus(id, STATUS.PRINTED))

    /**
     * Counts pixels exactly equal to opaque black. The > 500 checks use it to tell a drawn label
     * from a blank one.
     */
    private fun blackDots(label: Bitmap) = IntArray(label.width * label.height)
        .also { label.getPixels(it, 0, label.width, 0, 0, label.width, label.height) }.count { it == Color.BLACK }

    @Test
    fun labelsPrintAsTsplJobsWithTheLabelsData() {
        printer.install()
        PrintServiceApi(app).startService()
        print("A", "Margherita")
        print("B", "Pepperoni")
        runUntil { printed("A") && printed("B") }

        val jobs = printer.jobs
        assertEquals(2, jobs.size)
        // BITMAP gives its width in bytes: 40 bytes × 8 dots = 320, the label width checked below,
        // and 880 matches the label height.
        assertEquals(listOf("SIZE 40 mm,110 mm", "GAP 2 mm,0 mm", "DIRECTION 1,0", "REFERENCE 0,0", "SET TEAR ON", "CLS", "BITMAP 0,0,40,880,0,"), jobs[0].commands)
        assertEquals(2, jobs[0].copies)
        val (a, b) = jobs.map { it.label!! }
        assertEquals(320, a.width)
        assertEquals(880, a.height)
        assertTrue(blackDots(a) > 500)
        // The two labels carry different products, so identical bitmaps would mean the sticker
        // data was not drawn.
        assertFalse(a.sameAs(b))
    }

    @Test
    fun labelWhoseTemplateRendersNoBitmapFailsAndTheNextOneIsPrinted() {
        printer.install()
        PrintServiceApi(app).startService()
        // An unclosed section makes the template render no bitmap. A must fail without a job while
        // B still prints, leaving one job in total.
        print("A", "Margherita", template = "{{#unclosed}}")
        runUntil { statuses.contains(TaskStatus("A", STATUS.FAILED)) }
        print("B", "Pepperoni")
        runUntil { printed("B") }
        assertEquals(1, printer.jobs.size)
    }

    @Test
    fun printWhileDisconnectedIsBufferedAndPrintedOnceConnected() {
        printer.install()
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(false)
        PrintServiceApi(app).startService()
        print("A", "Margherita")
        // With the adapter off, the sticker only reaches RECEIVED and the service asks for
        // Bluetooth to be turned on.
        runUntil { statuses.isNotEmpty() && PrintService.REQUEST_BLUETOOTH_ON in messages }
        assertEquals(listOf(TaskStatus("A", STATUS.RECEIVED)), statuses)

        adapter.setEnabled(true)
        // The service is started again after the adapter is enabled. A then prints without being
        // sent a second time.
        PrintServiceApi(app).startService()
        runUntil { printed("A") }
        assertEquals(1, printer.jobs.size)
    }

    @Test
    fun printFailsWhileCoverIsOpenAndIsPrintedAgainWhenReady() {
        // With a nonzero printer status, the first attempt reports NOT_READY, fails and sends no
        // job. Setting the status back to 0 later lets the same sticker print without a new
        // request.
        printer.install().status = 1
        PrintServiceApi(app).startService()
        print("A", "Margherita")
        runUntil { PrintService.NOT_READY in messages }
        assertTrue(statuses.contains(TaskStatus("A", STATUS.FAILED)))
        assertTrue(printer.jobs.isEmpty())

        printer.status = 0
        runUntil { printed("A") }
        assertEquals(1, printer.jobs.size)
    }

    @Test
    fun threeReconnectAttemptsThenDisconnectedThenEvery15sUntilTheServiceIsDestroyed() {
        val clock = TestScheduler()
        // Computation-scheduler timers now run on this clock, so the 15 s retries happen only when
        // advanceTimeBy is called.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        printer.install().switchOff()
        PrintServiceApi(app).startService()
        // Waits for the second DISCONNECTED. By then four failed connects are logged.
        runUntil { messages.count { it == PrintService.DISCONNECTED } == 2 }
        assertEquals(listOf(PrintService.DISCONNECTED, PrintService.CONNECTING, PrintService.RECONNECTING, PrintService.DISCONNECTED), messages)
        assertEquals(4, ShadowLog.getLogsForTag("BluetoothPort").count { it.msg == "connect failed" })

        // One 15 s tick adds exactly one RECONNECTING and one DISCONNECTED, for six messages in
        // all.
        clock.advanceTimeBy(15, TimeUnit.SECONDS)
        runUntil { messages.count { it == PrintService.DISCONNECTED } == 3 }
        assertEquals(listOf(PrintService.RECONNECTING, PrintService.DISCONNECTED), messages.drop(4))
        service!!.destroy()
        service = null
        // After the service is destroyed, another tick adds nothing, so the count stays at six.
        clock.advanceTimeBy(15, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(6, messages.size)
    }

    @Test
    fun eachFinishedScanUnregistersItsOwnReceiver() {
        printer.install()
        val receivers = mutableListOf<BroadcastReceiver>()
        // The helper keeps its scan receivers in this list. After two scans and one
        // discovery-finished broadcast, the list must be empty, so each receiver removed itself.
        val helper = ConnectionHelper(app, receivers)
        val callback = object : BluetoothDeviceCallback {
            override fun onDeviceReady(address: String?) = Unit
            override fun onNoDeviceFound() = Unit
        }
        helper.getBtAddress(callback)
        helper.getBtAddress(callback)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<BroadcastReceiver>(), receivers)
    }

    private fun launch(): ActivityController<MainActivity> {
        // Grants location and stores an environment under "environment" before the activity is
        // built from the app's launch intent.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        ContextModule(app).providePrefs().edit()
            .putString("environment", LabelPrinterEnvironment("127.0.0.1", 1, false).toString()).commit()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    }

    private fun MainActivity.printerStatus() = findViewById<TextView>(R.id.printer_connection_status).text.toString()

    @Test
    fun printTestLabelMenuPrintsTheSampleStickerAndClosingTheScreenStopsTheService() {
        printer.install()
        val screen = launch()
        val activity = screen.get()
        runUntil { activity.printerStatus() == app.getString(R.string.connected) }
        shadowOf(activity).clickMenuItem(R.id.printing_test)
        // The status must return to connected once the test job has been printed.
        runUntil { printer.jobs.size == 1 && activity.printerStatus() == app.getString(R.string.connected) }

        assertTrue(blackDots(printer.jobs[0].label!!) > 500)
        // Notification 1 must carry the connected text, and its full-screen intent must be
        // immutable.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals(app.getString(R.string.notification_printer_connected), shadowOf(notification).bigText)
        assertTrue(shadowOf(notification.fullScreenIntent).isImmutable)

        // Taking the screen through pause, stop and destroy must make the service stop itself and
        // stop its foreground state. service!! relies on runUntil having created the service
        // during the test.
        screen.pause().stop().destroy()
        runUntil { shadowOf(service!!.get()).isStoppedBySelf }
        assertTrue(shadowOf(service!!.get()).isForegroundStopped)
    }

    @Test
    fun bluetoothOffStatusScreenAsksToTurnItOn() {
        launch()
        runUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.enable_bluetooth), shadowOf(dialog).message)
        // Tapping the positive button must switch the adapter on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
    }
}
