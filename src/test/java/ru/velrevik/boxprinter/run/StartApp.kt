package ru.velrevik.boxprinter.run

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import btprinter.TscPrinter
import com.velrevik.printer.core.PrintService
import com.velrevik.printer.core.settings.SettingsActivity
import com.velrevik.printer.zebraprint.PrintServiceRunner
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import ru.velrevik.boxprinter.R
import ru.velrevik.boxprinter.application.MainActivity
import zplprinter.ZplPrinter

/**
 * Not a test: starts the app as Android does (the Application, then MainActivity from the launcher intent), prints
 * the texts the status screen shows and saves a screenshot. Run it with the README's start command.
 * -Dlink=<deep link> hands MainActivity a registration link after the start (a link starting with // gets the scheme
 * of MainActivity's VIEW filter); -Dscreenshot=<file.png> names the PNG. Then it lists the intents the app sent to
 * services (PrintService's print intents among them).
 * -DfakePrinter=<file.png> turns the fake printer on (the hidden menu item) before the link, runs PrintService, and
 * after the status screenshot (which shows the list of faked labels) opens the first listed label and saves the opened
 * label's screenshot to that file.
 * -Dzpl=<label.png> starts the ZPL printer stand-in on 127.0.0.1:9100, sets it in the printer settings screen (menu
 * print_settings: IP 127.0.0.1, printer Zebra, Apply; its screenshot goes to settings.png beside the label), prints the
 * test label (menu printing_test) and saves the label the stand-in received.
 * -Dprinter=bluetooth pairs the Bluetooth TSC printer stand-in (location permission granted, so the status screen
 * starts PrintService) and runs PrintService; -Dmenu=<item id> taps that menu item (e.g. printing_test);
 * -Dlabel=<file.png> saves the last label the printer printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private var printer: TscPrinter? = null
    private val fakePrinter = System.getProperty("fakePrinter")?.takeIf { it.isNotEmpty() }
    private val started = mutableListOf<Intent>()
    private var printService: ServiceController<PrintService>? = null

    @Test
    fun run() {
        if (System.getProperty("printer") == "bluetooth") {
            printer = TscPrinter().install()
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        if (fakePrinter != null) {
            shadowOf(controller.get()).optionsMenu.performIdentifierAction(R.id.useFakePrinter, 0)
            waitFor(1)
        }
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let {
            val link = if (it.startsWith("//")) "${deepLinkScheme()}:$it" else it
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        System.getProperty("zpl")?.takeIf { it.isNotEmpty() }?.let { printOnZpl(controller.get(), File(it)) }
        val activity = controller.get()
        System.getProperty("menu")?.let { shadowOf(activity).clickMenuItem(app.resources.getIdentifier(it, "id", app.packageName)) }
        waitFor(System.getProperty("wait", "2").toLong())
        println("== Status screen")
        texts(activity.window.decorView).forEach { println(it) }
        val file = File(System.getProperty("screenshot", "target/status.png")).absoluteFile
        screenshot(activity.window.decorView, file)
        println("== Screenshot: $file")
        if (fakePrinter != null) openFakedLabel(activity.findViewById(R.id.labels_printing_faked_view), File(fakePrinter).absoluteFile)
        println("== Intents to services")
        started.forEach { println("${it.component?.shortClassName} ${it.action ?: ""} ${it.getStringExtra("STICKER_ID") ?: ""}") }
        printer?.jobs?.forEach { println("== Printed ${it.copies}: ${it.commands}") }
        val label = printer?.jobs?.lastOrNull()?.label ?: return
        val labelFile = File(System.getProperty("label") ?: return).absoluteFile
        labelFile.parentFile.mkdirs()
        labelFile.outputStream().use { label.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Label: $labelFile")
    }

    private fun printOnZpl(activity: Activity, file: File) = ZplPrinter().use { printer ->
        val runner = PrintServiceRunner(activity.application)
        shadowOf(activity).clickMenuItem(R.id.print_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val sent = runner.applySettings(settings.get(), ip = "127.0.0.1", printer = "Zebra")
        File(file.absoluteFile.parentFile, "settings.png").let { screenshot(settings.get().window.decorView, it); println("== Settings screen: $it") }
        println("== Settings sent PrintService: $sent")
        settings.pause().stop().destroy()
        shadowOf(activity).clickMenuItem(R.id.printing_test)
        val end = System.currentTimeMillis() + 20_000
        var label: ZplPrinter.Label? = null
        while (label == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            runner.deliver()
            label = printer.nextLabel(50)
        }
        println(label?.let { "== ZPL label ${it.width} x ${it.height} dots, ${it.copies} copy: ${it.savePng(file)}" }
            ?: "== No label reached the ZPL printer")
    }

    private fun openFakedLabel(list: ListView, file: File) {
        if ((list.adapter?.count ?: 0) == 0) return println("== No faked label listed")
        list.performItemClick(null, 0, 0)
        waitFor(1)
        screenshot(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, file)
        println("== Opened label: $file")
    }

    // Robolectric runs no service by itself: the intents started for services are recorded, and with a printer or
    // the fake printer PrintService's own are handed to it, as Android does.
    private fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            started.add(intent)
            if ((printer == null && fakePrinter == null) || intent.component?.className != PrintService::class.java.name) continue
            val service = printService ?: Robolectric.buildService(PrintService::class.java, intent).create().also { printService = it }
            service.withIntent(intent).startCommand(0, started.size)
        }
    }

    private fun deepLinkScheme() =
        shadowOf(app.packageManager).getIntentFiltersForActivity(ComponentName(app, MainActivity::class.java))
            .first { it.hasAction(Intent.ACTION_VIEW) }.getDataScheme(0)

    private fun waitFor(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            deliverServiceIntents()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenshot(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
