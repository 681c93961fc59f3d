/*
 * The Application class, which holds process-wide state: the static instance read by the getApp()
 * extensions, a Dagger component and a print context with Zebra and GPrint driver factories. The
 * component and print context are each built lazily on first use. On startup the class records the
 * instance, starts the keep-alive notification service and takes a partial wake lock.
 */
package ru.velrevik.boxprinter.application

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import androidx.fragment.app.Fragment
import androidx.multidex.MultiDex
import com.velrevik.printer.core.PrintContext
import com.velrevik.printer.core.PrintContextProvider
import com.velrevik.printer.core.settings.PrinterType
import com.velrevik.printer.core.utils.DriverFactoryProvider
import com.velrevik.printer.coreapi.DriverFactory
import com.velrevik.printer.gprint.GPrintDriverFactory
import com.velrevik.printer.zebraprint.ZebraPrintDriverFactory
import ru.velrevik.boxprinter.di.AppComponent
import ru.velrevik.boxprinter.di.DaggerAppComponent
import ru.velrevik.boxprinter.di.modules.ContextModule
import ru.velrevik.boxprinter.di.modules.PrinterModule
import ru.velrevik.gprinter.PrinterModuleApp

class PackApp : PrinterModuleApp(), PrintContextProvider {
    companion object {
        /**
         * Set in onCreate; as a lateinit property it throws if read earlier.
         */
        lateinit var instance: PackApp
            private set
    }

    private lateinit var wakeLock: PowerManager.WakeLock

    private val printContext by lazy {
        PrintContext(DriverFactoryProvider(listOf<DriverFactory>(
            ZebraPrintDriverFactory(PrinterType.Zebra.printerName),
            GPrintDriverFactory(PrinterType.GPrint.printerName)
        )))
    }

    val appComponent: AppComponent by lazy {
        // Built on first access, such as MainActivity's construction, from this context and
        // printerComponent inherited from PrinterModuleApp.
        DaggerAppComponent.builder()
                .contextModule(ContextModule(this))
                .printerModule(PrinterModule(printerComponent))
                .build()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Must come before starting the service, whose constructor reads instance to inject
        // itself.
        instance = this
        startService(NotificationRunnerService.createIntent(this))
        acquireWakeLock();
    }

    private fun acquireWakeLock() {
        val powerManager: PowerManager =
            getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PackApp::AppWakeLock")
        // No timeout is given, so the CPU stays awake with the screen off until the lock is
        // released.
        wakeLock.acquire()
    }

    override fun printContext() = printContext
}

fun Activity.getApp() = PackApp.instance
fun Fragment.getApp() = PackApp.instance
