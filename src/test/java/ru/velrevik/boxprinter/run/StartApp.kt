package ru.velrevik.boxprinter.run

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import com.velrevik.printer.core.settings.SettingsActivity
import com.velrevik.printer.zebraprint.PrintServiceRunner
import ru.velrevik.boxprinter.R
import ru.velrevik.boxprinter.application.MainActivity
import zplprinter.ZplPrinter

/**
 * Not a test: starts the app as Android does (the Application, then MainActivity from the launcher intent), prints
 * the texts the status screen shows and saves a screenshot. Run it with the README's start command.
 * -Dlink=<deep link> hands MainActivity a registration link after the start; -Dscreenshot=<file.png> names the PNG.
 * -Dzpl=<label.png> starts the ZPL printer stand-in on 127.0.0.1:9100, sets it in the printer settings screen (menu
 * print_settings: IP 127.0.0.1, printer Zebra, Apply; its screenshot goes to settings.png beside the label), prints the
 * test label (menu printing_test) and saves the label the stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
        System.getProperty("zpl")?.takeIf { it.isNotEmpty() }?.let { printOnZpl(controller.get(), File(it)) }
        waitFor(System.getProperty("wait", "2").toLong())
        val activity = controller.get()
        println("== Status screen")
        texts(activity.window.decorView).forEach { println(it) }
        val file = File(System.getProperty("screenshot", "target/status.png")).absoluteFile
        screenshot(activity, file)
        println("== Screenshot: $file")
    }

    private fun printOnZpl(activity: Activity, file: File) = ZplPrinter().use { printer ->
        val runner = PrintServiceRunner(activity.application)
        shadowOf(activity).clickMenuItem(R.id.print_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val sent = runner.applySettings(settings.get(), ip = "127.0.0.1", printer = "Zebra")
        File(file.absoluteFile.parentFile, "settings.png").let { screenshot(settings.get(), it); println("== Settings screen: $it") }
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

    private fun waitFor(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
