package ru.velrevik.boxprinter.run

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
import com.velrevik.printer.core.PrintService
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

/**
 * Not a test: starts the app as Android does (the Application, then MainActivity from the launcher intent), prints
 * the texts the status screen shows and saves a screenshot. Run it with the README's start command.
 * -Dlink=<deep link> hands MainActivity a registration link after the start (a link starting with // gets the scheme
 * of MainActivity's VIEW filter); -Dscreenshot=<file.png> names the PNG. Then it lists the intents the app sent to
 * services (PrintService's print intents among them).
 * -DfakePrinter=<file.png> turns the fake printer on (the hidden menu item) before the link, hands PrintService's
 * intents to a running PrintService as Android would, and after the status screenshot (which shows the list of faked
 * labels) opens the first listed label and saves the opened label's screenshot to that file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val fakePrinter = System.getProperty("fakePrinter")?.takeIf { it.isNotEmpty() }
        if (fakePrinter != null) {
            shadowOf(controller.get()).optionsMenu.performIdentifierAction(R.id.useFakePrinter, 0)
            waitFor(1)
        }
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let {
            val link = if (it.startsWith("//")) "${deepLinkScheme()}:$it" else it
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        waitFor(System.getProperty("wait", "2").toLong())
        val activity = controller.get()
        println("== Status screen")
        texts(activity.window.decorView).forEach { println(it) }
        val file = File(System.getProperty("screenshot", "target/status.png")).absoluteFile
        screenshot(activity.window.decorView, file)
        println("== Screenshot: $file")
        if (fakePrinter != null) openFakedLabel(activity.findViewById(R.id.labels_printing_faked_view), File(fakePrinter).absoluteFile)
        println("== Intents to services")
        started.forEach { println("${it.component?.shortClassName} ${it.action ?: ""} ${it.getStringExtra("STICKER_ID") ?: ""}") }
    }

    private fun openFakedLabel(list: ListView, file: File) {
        if ((list.adapter?.count ?: 0) == 0) return println("== No faked label listed")
        list.performItemClick(null, 0, 0)
        waitFor(1)
        screenshot(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, file)
        println("== Opened label: $file")
    }

    private val started = mutableListOf<Intent>()
    private var printService: ServiceController<PrintService>? = null

    /** Records the intents sent to services; with the fake printer on, PrintService gets its own. */
    private fun deliverServiceIntents() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            started.add(intent)
            if (System.getProperty("fakePrinter").isNullOrEmpty() || intent.component?.className != PrintService::class.java.name) continue
            val service = printService ?: Robolectric.buildService(PrintService::class.java, intent).create().also { printService = it }
            service.withIntent(intent).startCommand(0, started.size)
        }
    }

    private fun deepLinkScheme() = RuntimeEnvironment.getApplication().let { app ->
        shadowOf(app.packageManager).getIntentFiltersForActivity(ComponentName(app, MainActivity::class.java))
            .first { it.hasAction(Intent.ACTION_VIEW) }.getDataScheme(0)
    }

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
