/*
 * Runs the app against a local LabelServer, made afresh for each test with a fixed token. A deep
 * link carrying that token registers the device, and labels the server pushes become print intents
 * for PrintService. A PRINTED task status then makes the app invoke Confirm on the server. Every
 * step is asynchronous, so each wait goes through until, which idles the main looper and polls for
 * a value. Started service intents are drained into started, so later checks still see all of
 * them, and stop undoes the state that outlives a test.
 */
package ru.velrevik.boxprinter.application

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.velrevik.printer.core.PrintService
import com.velrevik.printer.core.STATUS
import com.velrevik.printer.core.StatusChanelBroadcastApi
import com.velrevik.printer.core.TaskStatus
import labelserver.LabelServer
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import ru.velrevik.boxprinter.R
import ru.velrevik.boxprinter.application.entity.StickerEntity
import ru.velrevik.boxprinter.di.DaggerAppComponent
import ru.velrevik.boxprinter.domain.GetLabelsStateChangedEvent
import ru.velrevik.boxprinter.domain.auth.DeviceRegisteredEvent
import ru.velrevik.boxprinter.di.modules.ContextModule
import ru.velrevik.boxprinter.di.modules.PrinterModule
import ru.velrevik.boxprinter.infrastructure.getAppVersion
import ru.velrevik.boxprinter.infrastructure.api.LabelPrinterEnvironment
import ru.velrevik.gprinter.PrinterModuleApp
import ru.velrevik.gprinter.infrastructure.NetworkStateChangedEvent
import ru.velrevik.gprinter.infrastructure.RxEventBus

/** Jobs that talk to the label server (registration, receiving and confirming labels, ...), against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class LabelServerJobsTest {
    /**
     * Cast to PackApp for appComponent, whose connection provider holds the environment and the
     * token.
     */
    private val app = RuntimeEnvironment.getApplication() as PackApp
    /**
     * The server starts at construction, so each test gets a new server on its own port; stop
     * closes it.
     */
    private val server = LabelServer("t0ken").start()
    /**
     * Robolectric hands out each started service intent only once, so serviceIntents keeps them
     * all here.
     */
    private val started = mutableListOf<Intent>()
    /**
     * Set by launch, which every test calls before reading it.
     */
    private lateinit var main: ActivityController<MainActivity>

    @After
    fun stop() {
        // The event bus outlives a test: unhook this app's screen and stop its receiving.
        val presenter = app.appComponent.statusPresenter()
        // The status presenter stays subscribed to these three events on the shared bus unless it
        // is removed here.
        listOf(NetworkStateChangedEvent, GetLabelsStateChangedEvent, DeviceRegisteredEvent).forEach { RxEventBus.BUS.unsubscribe(it, presenter) }
        // Revoking the token keeps one test's registration out of the next.
        app.appComponent.connectionProvider().revokeToken()
        // The notification runner's stop is scheduled through a newly built instance of the
        // service.
        Robolectric.buildService(NotificationRunnerService::class.java).get().service.scheduleServiceStop()
        server.close()
    }

    @Test
    fun deepLinkRegistersAndLabelIsPrintedThenConfirmed() {
        launch()
        // A link without a token must not register.
        link("//127.0.0.1:${server.port}/register")
        // An https link with the right token is sent too; link skips the manifest check for any
        // scheme other than the app's own.
        link("//127.0.0.1:${server.port}/register?token=${server.token}", scheme = "https")
        idle()
        // Neither link may leave a token stored.
        assertFalse(app.appComponent.connectionProvider().hasToken())

        register()
        // The environment is taken from the link's host and port, without SSL.
        assertEquals(LabelPrinterEnvironment("127.0.0.1", server.port, false), app.appComponent.connectionProvider().environment)

        server.print(LABEL)
        // The label reaches PrintService as a started print intent.
        val print = until("print intent") { printIntents().firstOrNull() }
        assertEquals(ComponentName(app, PrintService::class.java), print.component)
        assertEquals("L-1", print.getStringExtra(PrintService.STICKER_ID))
        val sticker = print.getParcelableExtra<StickerEntity>(PrintService.PAYLOAD)!!
        // orderNumber 12 and boxQuantity 3 from LABEL make the order number 12-3.
        assertEquals("12-3" to "Margherita", sticker.orderNumber to sticker.productName)
        // Added ingredients get a plus and removed ones a minus, and the null and empty added
        // entries of LABEL are dropped; sauces are joined with a comma and a space.
        assertEquals("+cheese -onion" to "bbq, garlic", sticker.customizations!!.ingredients to sticker.customizations!!.sauces)
        assertTrue(print.getStringExtra(PrintService.TEMPLATE)!!.contains("{{productName}}"))
        // The server must also record a Start invocation for the label.
        until("Start") { server.invocations("Start").firstOrNull() }

        StatusChanelBroadcastApi.publishTaskStatue(app, TaskStatus("L-1", STATUS.PRINTED))
        // Publishing PRINTED for L-1 leads to a Confirm carrying just that label id.
        assertEquals(listOf("L-1"), until("Confirm") { server.invocations("Confirm").firstOrNull() }.arguments)
    }

    @Test
    fun repeatedLabelIsConfirmedNotPrintedTwice() {
        launch()
        register()
        server.print(LABEL)
        until("print intent") { printIntents().firstOrNull() }
        StatusChanelBroadcastApi.publishTaskStatue(app, TaskStatus("L-1", STATUS.PRINTED))
        until("Confirm") { server.invocations("Confirm").firstOrNull() }

        server.print(LABEL)
        // A label id already printed is confirmed again, so a second Confirm arrives.
        until("second Confirm") { server.invocations("Confirm").getOrNull(1) }
        // started keeps every intent seen in the test, so a second print intent would raise this
        // count.
        assertEquals(1, printIntents().size)
    }

    @Test
    fun hubErrorShowsRecoveringThenReceivingStartsAgain() {
        launch()
        register()
        // Closing the hub with an error message leads to the recovering status.
        server.closeHub("hub failed")
        until("recovering") { status().takeIf { it == app.getString(R.string.auth_recovering) } }
        // The new hub connection may take longer than the default 10 seconds, so this wait allows
        // 20.
        until("new hub connection", seconds = 20) { server.connections.getOrNull(1) }
        until("registered") { status().takeIf { it == app.getString(R.string.auth_register) } }
    }

    @Test
    fun networkComingBackResumesReceiving() {
        launch()
        register()
        // Closed without an error, the app shows unregistered until the network comes back.
        server.closeHub(null)
        until("unregistered") { status().takeIf { it == app.getString(R.string.auth_unregister) } }

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Calls every registered network callback as if the active network had just become
        // available.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        until("new hub connection") { server.connections.getOrNull(1) }
        until("registered") { status().takeIf { it == app.getString(R.string.auth_register) } }
    }

    @Test
    fun revokeLogsOutClearsTokenAndShowsUnregistered() {
        launch()
        register()
        // The menu view opens a popup menu, whose revoke item clickPopupItem then finds by title.
        main.get().findViewById<View>(R.id.menu).performClick()
        clickPopupItem(app.getString(R.string.revoke))
        until("logout") { server.logouts.firstOrNull() }
        until("unregistered") { status().takeIf { it == app.getString(R.string.auth_unregister) } }
        // Exactly one logout is sent, carrying the token the server issued.
        assertEquals(listOf(server.token), server.logouts)
        assertFalse(app.appComponent.connectionProvider().hasToken())
    }

    @Test
    fun updateRequiredShowsBanner() {
        // Set before launch, so the app learns from its first contact with the server that an
        // update is required.
        server.updateRequired = true
        launch()
        until("update banner") { main.get().findViewById<View>(R.id.app_update_required_view).takeIf { it.isShown } }
    }

    @Test
    fun appInfoShowsVersionAndInstanceIdThatSurvivesRestart() {
        launch()
        shadowOf(main.get()).clickMenuItem(R.id.version)
        val message = shadowOf(until("app info") { ShadowAlertDialog.getLatestAlertDialog() }).message.toString()
        // A restart builds the component anew over the same stored preferences.
        val restarted = DaggerAppComponent.builder().contextModule(ContextModule(app))
            .printerModule(PrinterModule(PrinterModuleApp.printerComponent)).build()
        // The rebuilt component must report the same instance id, so the id comes from the stored
        // preferences.
        assertEquals("Version: 0.41 (${getAppVersion()})\nApp Instance: ${restarted.appInstanceIdProvider().get()}\n", message)
    }

    @Test
    fun environmentDialogSaveStoresEnvironmentAndStopsReceiving() {
        launch()
        register()
        shadowOf(main.get()).clickMenuItem(R.id.environment)
        val cleared = until("environment dialog") { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }
        // A port that is not a number saves nothing.
        cleared.findViewById<EditText>(R.id.port).setText("")
        // Saving with an empty port keeps the old environment, and receiving goes on, as the
        // registered status shows.
        cleared.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LabelPrinterEnvironment("127.0.0.1", server.port, false), app.appComponent.connectionProvider().environment)
        assertEquals(app.getString(R.string.auth_register), status())

        shadowOf(main.get()).clickMenuItem(R.id.environment)
        // getLatestAlertDialog may still return the first dialog, so the wait is for a different
        // instance.
        val dialog = until("environment dialog") { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it !== cleared } }
        // The stage button fills the address field with the STAGE environment's address.
        dialog.findViewById<View>(R.id.stage).performClick()
        assertEquals(LabelPrinterEnvironment.STAGE.address, dialog.findViewById<EditText>(R.id.address).text.toString())
        dialog.findViewById<EditText>(R.id.address).setText("localhost")
        dialog.findViewById<EditText>(R.id.port).setText("8080")
        dialog.findViewById<CheckBox>(R.id.useSsl).isChecked = false
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Saving a changed environment stops receiving, so the status turns to unregistered.
        until("unregistered") { status().takeIf { it == app.getString(R.string.auth_unregister) } }
        assertEquals(LabelPrinterEnvironment("localhost", 8080, false), app.appComponent.connectionProvider().environment)
    }

    @Test
    fun fakePrinterListsRenderedLabelsUntilTheirImageIsTapped() {
        launch()
        register()
        // With the fake printer on, a label is sent with ACTION_FAKE_PRINT in place of a print
        // intent.
        fakePrinter(true)
        // The status screen's view is made again, as when it comes back from the back stack: each label is listed once.
        val fragments = main.get().supportFragmentManager
        val status = fragments.fragments.single()
        // Detaching and attaching the fragment builds its view again; the label must still be
        // listed only once.
        fragments.beginTransaction().detach(status).commitNow()
        fragments.beginTransaction().attach(status).commitNow()
        server.print(LABEL)
        val fake = until("fake print intent") { serviceIntents().firstOrNull { it.action == PrintService.ACTION_FAKE_PRINT } }
        // The service is created and started by hand with the fake print intent, since Robolectric
        // does not run it.
        Robolectric.buildService(PrintService::class.java, fake).create().startCommand(0, 1)
        val list = main.get().findViewById<ListView>(R.id.labels_printing_faked_view)
        until("listed label") { list.adapter?.takeIf { it.count == 1 } }
        val row = list.adapter.getView(0, null, list)
        // The row title is the order number and the product name; the second line is only checked
        // to be non-empty.
        assertEquals("12-3 Margherita", row.findViewById<TextView>(android.R.id.text1).text.toString())
        assertTrue(row.findViewById<TextView>(android.R.id.text2).text.isNotEmpty())
        // A fake print is confirmed to the server with the label id, as a real print is.
        assertEquals(listOf("L-1"), until("Confirm") { server.invocations("Confirm").firstOrNull() }.arguments)

        // Tapping the row opens a dialog that shows the label as a bitmap image.
        list.performItemClick(null, 0, 0)
        val dialog = until("label image") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        val image = findView<ImageView>(dialog.window!!.decorView) { it.drawable is BitmapDrawable }!!
        // Tapping the image closes the dialog and removes the label from the list.
        image.performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(0, list.adapter.count)

        fakePrinter(false)
        // With the fake printer off, a new label id goes to PrintService as a print intent again.
        server.print(LABEL.replace("L-1", "L-2"))
        until("print intent") { printIntents().firstOrNull() }
    }

    /** Taps the (hidden) fake printer item of the options menu, then waits until the menu shows the new state. */
    private fun fakePrinter(on: Boolean) {
        val menu = shadowOf(main.get()).optionsMenu
        menu.performIdentifierAction(R.id.useFakePrinter, 0)
        // invalidateOptionsMenu runs on each try so the item's checked state gets refreshed.
        until("fake printer $on") { main.get().invalidateOptionsMenu(); menu.findItem(R.id.useFakePrinter).takeIf { it.isChecked == on } }
    }

    private fun launch() {
        // The environment is set before MainActivity starts so the app connects to this test's
        // server.
        app.appComponent.connectionProvider().environment = LabelPrinterEnvironment("127.0.0.1", server.port, false)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The controller is kept so link can hand new intents to the same activity.
        main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        idle()
    }

    private fun register() {
        link("//127.0.0.1:${server.port}/register?token=${server.token}")
        until("hub connection") { server.connections.firstOrNull() }
        until("registered") { status().takeIf { it == app.getString(R.string.auth_register) } }
    }

    /** Hands MainActivity a VIEW link as Android would: it must resolve to MainActivity through the manifest. */
    private fun link(rest: String, scheme: String = deepLinkScheme()) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$scheme:$rest")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Only the app's own scheme is checked against the manifest; a link with another scheme is
        // delivered without that check.
        if (scheme == deepLinkScheme()) {
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        }
        // newIntent hands the link to the already running activity.
        main.newIntent(intent)
    }

    /**
     * Reads the scheme from the manifest: the first data scheme of MainActivity's first intent
     * filter with ACTION_VIEW.
     */
    private fun deepLinkScheme() = shadowOf(app.packageManager)
        .getIntentFiltersForActivity(ComponentName(app, MainActivity::class.java))
        .first { it.hasAction(Intent.ACTION_VIEW) }.getDataScheme(0)

    private fun status() = main.get().findViewById<TextView>(R.id.device_registration_status).text.toString()

    private fun serviceIntents(): List<Intent> {
        // Drains until nextStartedService returns null; started only grows, so callers see every
        // intent from the whole test.
        while (true) started.add(shadowOf(app).nextStartedService ?: break)
        return started
    }

    private fun printIntents() = serviceIntents().filter { it.action == PrintService.ACTION_PRINT_PICTURE }

    /** Clicks an item of the popup menu on screen, as a tap on its row does. */
    private fun clickPopupItem(title: String) {
        val windows = WindowManagerGlobal.getInstance()
        // The popup has its own window, so every root view is searched for a ListView that has an
        // adapter.
        val list = until("popup menu") { windows.viewRootNames.firstNotNullOfOrNull { findView<ListView>(windows.getRootView(it)) { it.adapter != null } } }
        // The row index is found by MenuItem title, and clicking at that position acts as a tap on
        // the row.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }, 0)
    }

    /**
     * Breadth-first search from root that returns the first T passing test, or null if none does.
     */
    private inline fun <reified T : View> findView(root: View, test: (T) -> Boolean): T? {
        val views = mutableListOf(root)
        while (views.isNotEmpty()) {
            val view = views.removeAt(0)
            if (view is T && test(view)) return view
            if (view is ViewGroup) (0 until view.childCount).forEach { views.add(view.getChildAt(it)) }
        }
        return null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles, then returns the first non-null value. At the deadline the value is still tried once
     * more before check throws IllegalStateException naming what was awaited. Polls every 20 ms.
     */
    private fun <T : Any> until(what: String, seconds: Int = 10, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    companion object {
        /**
         * Label L-1 for order 12, box 3; its added ingredients include a null and an empty entry.
         */
        const val LABEL = """{"labelId":"L-1","templateId":"default","orderNumber":12,"boxQuantity":3,
            "orderType":"Delivery","clientProductName":"Margherita","addedIngredients":["cheese",null,""],
            "removedIngredients":["onion"],"sauces":["bbq","garlic"],"composition":"Flour, tomato",
            "allergens":"Gluten","productionDate":"01.01 12:00","weight":"500 g"}"""
    }
}
