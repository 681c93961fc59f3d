package ru.velrevik.boxprinter.run

import android.app.Activity
import android.content.ComponentName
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
import ru.velrevik.boxprinter.application.MainActivity

/**
 * Not a test: starts the app as Android does (the Application, then MainActivity from the launcher intent), prints
 * the texts the status screen shows and saves a screenshot. Run it with the README's start command.
 * -Dlink=<deep link> hands MainActivity a registration link after the start (a link starting with // gets the scheme
 * of MainActivity's VIEW filter); -Dscreenshot=<file.png> names the PNG. Then it lists the intents the app sent to
 * services (PrintService's print intents among them).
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
            val link = if (it.startsWith("//")) "${deepLinkScheme()}:$it" else it
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        waitFor(System.getProperty("wait", "2").toLong())
        val activity = controller.get()
        println("== Status screen")
        texts(activity.window.decorView).forEach { println(it) }
        val file = File(System.getProperty("screenshot", "target/status.png")).absoluteFile
        screenshot(activity, file)
        println("== Screenshot: $file")
        println("== Intents to services")
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            println("${it.component?.shortClassName} ${it.action ?: ""} ${it.getStringExtra("STICKER_ID") ?: ""}")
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
