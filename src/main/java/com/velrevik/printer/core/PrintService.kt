/*
 * Runs a foreground Android service that turns incoming intent actions into ServiceCommand objects
 * and passes each one to commandHandler, a lambda that setState swaps whenever the printer state
 * changes. A driver chosen from shared preferences is reached over Bluetooth or Wi-Fi, and the
 * outcome of each connect attempt feeds back into setState. Print commands that arrive outside
 * CONNECTED are stored in printCommandBuffer. Entering CONNECTED takes one stored command out and
 * prints it, and a finished print returns to CONNECTED, so the buffer empties one command at a
 * time. State changes reach listeners through local broadcasts and through a sticky notification
 * that is replaced on every change.
 */
package com.velrevik.printer.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import androidx.annotation.WorkerThread
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.velrevik.printer.core.StatusChanelBroadcastApi.publishTaskStatue
import com.velrevik.printer.core.entity.Payload
import com.velrevik.printer.core.entity.ServiceCommand
import com.velrevik.printer.core.entity.ServiceCommand.ChangeDriverCommand
import com.velrevik.printer.core.entity.ServiceCommand.ConnectToDriverCommand
import com.velrevik.printer.core.entity.ServiceCommand.FakePrintPictureCommand
import com.velrevik.printer.core.entity.ServiceCommand.PeriodicReconnectToDriverCommand
import com.velrevik.printer.core.entity.ServiceCommand.PrintPictureCommand
import com.velrevik.printer.core.entity.ServiceCommand.ReconnectToDriverCommand
import com.velrevik.printer.core.entity.ServiceCommand.UpdateBeltSizeCommand
import com.velrevik.printer.core.entity.ServiceCommand.UpdatePrinterIpCommand
import com.velrevik.printer.core.settings.PrinterType
import com.velrevik.printer.core.settings.SettingsActivity
import com.velrevik.printer.core.utils.BeltSize
import com.velrevik.printer.core.utils.BitmapBuilder
import com.velrevik.printer.core.utils.DriverFactoryProvider
import com.velrevik.printer.core.utils.HtmlConverter
import com.velrevik.printer.core.utils.NotificationCreator
import com.velrevik.printer.coreapi.PrintParams
import com.velrevik.printer.coreapi.PrintSettings
import com.velrevik.printer.coreapi.PrinterDriverApi
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import com.velrevik.printer.core.R

/**
 * The application object must implement PrintContextProvider, because onCreate casts to it and a
 * different class would fail with ClassCastException.
 */
class PrintService : Service() {
    private val htmlConverter: HtmlConverter by lazy { HtmlConverter(applicationContext) }
    /**
     * Both builders are created on the first render; bitmapBuilder pulls htmlConverter into
     * existence through its own lazy delegate.
     */
    private val bitmapBuilder: BitmapBuilder by lazy { BitmapBuilder(htmlConverter) }
    /**
     * Holds the chosen printer name, the printer IP and the belt height and length that the
     * loaders below read.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        getSharedPreferences(
            SettingsActivity.PRINTER_SERVICE_SHARED_PREFS,
            Context.MODE_PRIVATE
        )
    }
    private val notificationCreator: NotificationCreator by lazy { NotificationCreator(applicationContext) }
    private val notificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    /**
     * The same lazy instance is registered in onCreate and unregistered in onDestroy, so both
     * calls act on one receiver object.
     */
    private val bluetoothConnectionReceiver: BroadcastReceiver by lazy { createBluetoothConnectionReceiver(this) }

    /**
     * Assigned in onCreate, after the first setState; it is reloaded only by UpdateBeltSizeCommand
     * and read by every bitmap build.
     */
    internal lateinit var beltSize: BeltSize
    /**
     * Replaced by changeDriverAndConnect and by every reconnect attempt, so any subscription taken
     * on the old driver stays tied to that old instance.
     */
    private lateinit var driver: PrinterDriverApi

    internal val logger: Logger = LoggerFactory.getLogger(PrintService::class.java.simpleName)
    /**
     * Receives PrintPictureCommands while the service is not CONNECTED, and also a command whose
     * print failed; printFromBuffer takes them back out.
     */
    internal val printCommandBuffer: CommandBuffer = CommandBuffer(logger)

    /**
     * Collects the connect and fake-print subscriptions; nothing removes them one by one, so they
     * are only released when onDestroy clears the composite.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Set by waitForPrinterReady and disposed when the service enters CONNECTED or is destroyed.
     */
    private var waitForReadySubscription: Disposable? = null
    /**
     * A null or disposed value means no periodic timer is running; setState(DISCONNECTED) starts a
     * timer only in that case, which keeps two intervals from running together.
     */
    private var periodicReconnectSubscription: Disposable? = null

    // Ignores every command until the first state is set
    private val noOpCommandHandler: (ServiceCommand) -> Unit = {}

    /**
     * Print coroutines run on this one dedicated thread rather than the main thread, and onDestroy
     * closes it.
     */
    internal val printingContext: ExecutorCoroutineDispatcher = newSingleThreadContext(PRINTING_THREAD_NAME)
    /**
     * Counts reconnect attempts since the last reset to 0, which happens when the service enters
     * DISCONNECTED or CONNECTED. reconnectToDriverCircle allows an attempt only while the count is
     * at most 2.
     */
    private val reconnectCounter: AtomicInteger = AtomicInteger(0)
    /**
     * Holds the template from the latest print or fake-print intent. A buffered command does not
     * carry its own template, so it renders with whatever this field holds at build time.
     */
    private var template: ByteArray = byteArrayOf()
    /**
     * Every dispatch goes through this field; it starts as the no-op lambda and is replaced only
     * through transitionTo.
     */
    internal var commandHandler: (ServiceCommand) -> Unit = noOpCommandHandler

    /**
     * Changed only by UpdatePrinterIpCommand and read only when getDriver builds a driver, so a
     * new IP takes effect at the next reconnect or driver change.
     */
    internal var printerIp = ""

    override fun onCreate() {
        super.onCreate()
        logger.info("service call onCreate")
        // The print context is captured by every handler lambda that setState builds, so all later
        // state changes reuse this one object.
        val printContext = (application as PrintContextProvider).printContext()
        // Runs before anything else so that commandHandler leaves the no-op state before the first
        // onStartCommand; this call also starts the periodic reconnect timer.
        setState(PrintServiceState.DISCONNECTED, printContext)
        beltSize = loadBeltSize()
        // Built while printerIp still holds its initial value, because no UpdatePrinterIpCommand
        // can have arrived yet.
        driver = getDriver(printContext.driverFactoryProvider)
        registerBluetoothConnectionReceiver()
        // Creates the notification channel before startForeground posts a notification that uses
        // its id.
        configureService()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY the system may restart the service with a null intent; such a call and
        // an intent without an action dispatch nothing.
        if (intent != null && intent.action != null) {
            // Every branch of createServiceCommand returns a command or throws, so an unknown
            // action or a print intent without a payload throws out of onStartCommand instead of
            // being skipped.
            createServiceCommand(intent, startId)?.let {
                commandHandler(it)
            }
        }
        // Asks the system to recreate the service after it is killed, which is why a null intent
        // must be tolerated above.
        return START_STICKY
    }

    /**
     * Reads the extras for the two print actions; every other action maps to a fixed command
     * object.
     */
    private fun createServiceCommand(intent: Intent, startId: Int): ServiceCommand? {
        when (intent.action) {
            ACTION_CONNECT_TO_DRIVER -> {
                return ConnectToDriverCommand
            }
            ACTION_PRINT_PICTURE -> {
                // getStringExtra returns null for a missing extra, and Kotlin's toString on null
                // yields the text "null", so a missing id becomes that string.
                val stickerId = intent.getStringExtra(STICKER_ID).toString()

                // This is written while the intent is parsed, before any state check, so a print
                // that ends up buffered still replaces the template used by every later build. A
                // missing extra gives an empty array.
                template = (intent.getStringExtra(TEMPLATE) ?: "").toByteArray()

                val payload = intent.getParcelableExtra<Payload>(PAYLOAD) ?: throw Exception(NO_PAYLOAD)
                // When the caller sends no print parameters, a PrintParams built with 90F is used.
                val printParams = intent.getParcelableExtra<PrintParams>(PRINT_PARAMS) ?: PrintParams(90F)
                // The copy count defaults to 1 when the extra is absent.
                val stickerCount = intent.getIntExtra(STICKER_COUNT, 1)

                logger.info("Task id:$stickerId\nTask status received")
                // RECEIVED is published for every print intent before the current state decides
                // whether to print it or buffer it.
                publishTaskStatue(this, TaskStatus(stickerId, STATUS.RECEIVED))
                return PrintPictureCommand(
                    payload = payload,
                    printParams = printParams,
                    count = stickerCount,
                    stickerId = stickerId
                )
            }
            ACTION_CHANGE_DRIVER -> {
                return ChangeDriverCommand
            }
            ACTION_UPDATE_BELT_SIZE -> {
                return UpdateBeltSizeCommand
            }
            ACTION_FAKE_PRINT -> {
                val stickerId = intent.getStringExtra(STICKER_ID).toString()
                // A missing info extra becomes the string "null", as with the sticker id.
                val stickerInfo = intent.getStringExtra(STICKER_INFO).toString()

                template = (intent.getStringExtra(TEMPLATE) ?: "").toByteArray()

                val payload = intent.getParcelableExtra<Payload>(PAYLOAD) ?: throw Exception(NO_PAYLOAD)
                val printParams = intent.getParcelableExtra<PrintParams>(PRINT_PARAMS) ?: PrintParams(90F)

                logger.info("Task id:$stickerId\nTask status received")
                publishTaskStatue(this, TaskStatus(stickerId, STATUS.RECEIVED))
                return FakePrintPictureCommand(
                    payload = payload,
                    printParams = printParams,
                    stickerId = stickerId,
                    stickerInfo = stickerInfo
                )
            }
            ACTION_UPDATE_PRINTER_IP -> {
                return UpdatePrinterIpCommand
            }
            ACTION_STOP_FOREGROUND_SERVICE -> {
                // Keeps the start id, so stopSelf(startId) stops the service only if no newer
                // start request has arrived since.
                return ServiceCommand.StopServiceCommand(startId = startId)
            }
        }
        // This is reached only when the action matched no branch above.
        throw Exception(NO_SUCH_ACTIONS)
    }

    /**
     * In DISCONNECTED, print commands are buffered, ConnectToDriverCommand starts a first connect,
     * and every reconnect trigger first moves the service to RECONNECTING.
     */
    private fun disconnectedCommandHandler(printContext: PrintContext): ((ServiceCommand) -> Unit) {
        return {
            when (it) {
                is FakePrintPictureCommand -> fakePrint(it)
                is UpdatePrinterIpCommand -> printerIp =
                    sharedPreferences.getString(SettingsActivity.PRINTER_IP, "").toString()
                is ReconnectToDriverCommand -> reconnectToDriverCircle(
                    printContext = printContext,
                    setStateFunction = {
                        setState(PrintServiceState.RECONNECTING, printContext)
                    }
                )
                is PeriodicReconnectToDriverCommand -> reconnectToDriverCircle(
                    printContext = printContext,
                    setStateFunction = {
                        setState(PrintServiceState.RECONNECTING, printContext)
                    }
                )
                is UpdateBeltSizeCommand -> beltSize = loadBeltSize()
                is ChangeDriverCommand -> changeDriverAndConnect(printContext)
                is ServiceCommand.StopServiceCommand -> stopService(it.startId)
                is ConnectToDriverCommand -> connect(printContext)
                is PrintPictureCommand -> {
                    // The buffered command is printed later, when the service enters CONNECTED.
                    logger.info(STICKER + it.stickerId + WAS_ADDED_TO_BUFFER)
                    printCommandBuffer.addCommand(it)
                }
            }
        }
    }

    /**
     * Periodic timer ticks are ignored here, so a running reconnect cycle is not restarted.
     * ReconnectToDriverCommand passes no state function because the service is already in
     * RECONNECTING.
     */
    private fun reconnectingCommandHandler(printContext: PrintContext): ((ServiceCommand) -> Unit) {
        return {
            when (it) {
                is FakePrintPictureCommand -> fakePrint(it)
                is UpdatePrinterIpCommand -> printerIp =
                    sharedPreferences.getString(SettingsActivity.PRINTER_IP, "").toString()
                is ReconnectToDriverCommand -> reconnectToDriverCircle(printContext = printContext)
                is PeriodicReconnectToDriverCommand -> {
                }
                is UpdateBeltSizeCommand -> beltSize = loadBeltSize()
                is ChangeDriverCommand -> changeDriverAndConnect(printContext)
                is ServiceCommand.StopServiceCommand -> stopService(it.startId)
                is ConnectToDriverCommand -> postMessage(
                    message = SHOW_TOAST_INFO,
                    textForToast = DEVICE_ALREADY_TRY_CONNECT
                )
                is PrintPictureCommand -> {
                    logger.info(STICKER + it.stickerId + WAS_ADDED_TO_BUFFER)
                    printCommandBuffer.addCommand(it)
                }
            }
        }
    }

    /**
     * A second connect request only produces a toast, while reconnect triggers move the service to
     * RECONNECTING as in the other states.
     */
    private fun connectingCommandHandler(printContext: PrintContext): ((ServiceCommand) -> Unit) {
        return {
            when (it) {
                is FakePrintPictureCommand -> fakePrint(it)
                is UpdatePrinterIpCommand -> printerIp =
                    sharedPreferences.getString(SettingsActivity.PRINTER_IP, "").toString()
                is ReconnectToDriverCommand -> reconnectToDriverCircle(
                    printContext = printContext,
                    setStateFunction = {
                        setState(PrintServiceState.RECONNECTING, printContext)
                    }
                )
                is PeriodicReconnectToDriverCommand -> reconnectToDriverCircle(
                    printContext = printContext,
                    setStateFunction = {
                        setState(PrintServiceState.RECONNECTING, printContext)
                    }
                )
                is UpdateBeltSizeCommand -> beltSize = loadBeltSize()
                is ChangeDriverCommand -> changeDriverAndConnect(printContext)
                is ServiceCommand.StopServiceCommand -> stopService(it.startId)
                is ConnectToDriverCommand -> postMessage(
                    SHOW_TOAST_INFO,
                    DEVICE_ALREADY_TRY_CONNECT
                )
                is PrintPictureCommand -> {
                    logger.info(STICKER + it.stickerId + WAS_ADDED_TO_BUFFER)
                    printCommandBuffer.addCommand(it)
                }
            }
        }
    }

    /**
     * This is the only handler that prints directly; every other state buffers
     * PrintPictureCommand.
     */
    private fun connectedCommandHandler(printContext: PrintContext): ((ServiceCommand) -> Unit) {
        return {
            when (it) {
                is FakePrintPictureCommand -> fakePrint(it)
                is UpdatePrinterIpCommand -> printerIp =
                    sharedPreferences.getString(SettingsActivity.PRINTER_IP, "").toString()
                is ReconnectToDriverCommand -> reconnectToDriverCircle(
                    printContext = printContext,
                    setStateFunction = {
                        setState(PrintServiceState.RECONNECTING, printContext)
                    }
                )
                is PeriodicReconnectToDriverCommand -> reconnectToDriverCircle(
                    printContext = printContext,
                    setStateFunction = {
                        setState(PrintServiceState.RECONNECTING, printContext)
                    }
                )
                is UpdateBeltSizeCommand -> beltSize = loadBeltSize()
                is ChangeDriverCommand -> changeDriverAndConnect(printContext)
                is ServiceCommand.StopServiceCommand -> stopService(it.startId)
                is ConnectToDriverCommand -> postMessage(
                    message = SHOW_TOAST_INFO,
                    textForToast = DEVICE_ALREADY_CONNECTED
                )
                is PrintPictureCommand -> {
                    // The coroutine sets PRINTING as its first step, and from then on later print
                    // commands are buffered until the job returns to CONNECTED.
                    GlobalScope.launch(printingContext) {
                        print(it, printContext)
                    }
                }
            }
        }
    }

    /**
     * While a job is printing, new print commands wait in the buffer; returning to CONNECTED
     * drains them.
     */
    private fun printingCommandHandler(printContext: PrintContext): ((ServiceCommand) -> Unit) {
        return {
            when (it) {
                is FakePrintPictureCommand -> fakePrint(it)
                is UpdatePrinterIpCommand -> printerIp =
                    sharedPreferences.getString(SettingsActivity.PRINTER_IP, "").toString()
                is ReconnectToDriverCommand -> reconnectToDriverCircle(
                    printContext = printContext,
                    setStateFunction = {
                        setState(PrintServiceState.RECONNECTING, printContext)
                    }
                )
                is PeriodicReconnectToDriverCommand -> reconnectToDriverCircle(
                    printContext = printContext,
                    setStateFunction = {
                        setState(PrintServiceState.RECONNECTING, printContext)
                    }
                )
                is UpdateBeltSizeCommand -> beltSize = loadBeltSize()
                is ChangeDriverCommand -> changeDriverAndConnect(printContext)
                is ServiceCommand.StopServiceCommand -> stopService(it.startId)
                is ConnectToDriverCommand -> postMessage(
                    message = SHOW_TOAST_INFO,
                    textForToast = DEVICE_ALREADY_CONNECTED_PRINTER_PRINTING
                )
                is PrintPictureCommand -> {
                    logger.info(STICKER + it.stickerId + WAS_ADDED_TO_BUFFER)
                    printCommandBuffer.addCommand(it)
                }
            }
        }
    }

    /**
     * Print commands wait here until a connect attempt or waitForPrinterReady brings the service
     * back to CONNECTED.
     */
    private fun notReadyCommandHandler(printContext: PrintContext): (ServiceCommand) -> Unit {
        return {
            when (it) {
                is FakePrintPictureCommand -> fakePrint(it)
                is UpdatePrinterIpCommand -> printerIp =
                    sharedPreferences.getString(SettingsActivity.PRINTER_IP, "").toString()
                is ReconnectToDriverCommand -> reconnectToDriverCircle(
                    printContext = printContext,
                    setStateFunction = {
                        setState(PrintServiceState.RECONNECTING, printContext)
                    }
                )
                is PeriodicReconnectToDriverCommand -> reconnectToDriverCircle(
                    printContext = printContext,
                    setStateFunction = {
                        setState(PrintServiceState.RECONNECTING, printContext)
                    }
                )
                is UpdateBeltSizeCommand -> beltSize = loadBeltSize()
                is ChangeDriverCommand -> changeDriverAndConnect(printContext)
                is ServiceCommand.StopServiceCommand -> stopService(it.startId)
                is ConnectToDriverCommand -> postMessage(
                    message = SHOW_TOAST_INFO,
                    textForToast = DEVICE_ALREADY_CONNECTED_BUT_NOT_READY
                )
                is PrintPictureCommand -> {
                    logger.info(STICKER + it.stickerId + WAS_ADDED_TO_BUFFER)
                    printCommandBuffer.addCommand(it)
                }
            }
        }
    }

    /**
     * Caps a reconnect cycle. Starting from 0, the counts 0, 1 and 2 each pass the check and
     * reconnect increments the count, so three attempts run. A third failure reaches this method
     * with 3 and moves the service to DISCONNECTED.
     */
    internal fun reconnectToDriverCircle(
        printContext: PrintContext,
        setStateFunction: (() -> Unit)? = null
    ) {
        if (reconnectCounter.get() <= 2) {
            // Runs before the attempt so the state change to RECONNECTING is in place while the
            // driver connects; the reconnecting handler passes null here.
            setStateFunction?.invoke()
            logger.info(SERVICE_RECONNECTING_ATTEMPT + reconnectCounter.get())
            reconnect(printContext)
        } else {
            // DISCONNECTED resets the counter and starts the periodic timer if none is running, so
            // the next tick begins a fresh cycle of three attempts.
            setState(PrintServiceState.DISCONNECTED, printContext)
        }
    }

    /**
     * Each state installs its handler first, then updates the notification and broadcasts the
     * state name. Any command dispatched from inside this method is therefore handled by the new
     * state.
     */
    internal fun setState(printServiceState: PrintServiceState, printContext: PrintContext) {
        logger.info("Service state: $printServiceState")
        when (printServiceState) {
            PrintServiceState.DISCONNECTED -> {
                transitionTo(disconnectedCommandHandler(printContext))
                // Starts the next reconnect cycle from zero.
                reconnectCounter.set(0)
                showDisconnected()
                postMessage(DISCONNECTED)
                // The safe-call check treats a disposed timer the same as a missing one.
                if (periodicReconnectSubscription == null || periodicReconnectSubscription?.isDisposed == true) {
                    tryPeriodicReconnect()
                }
            }
            PrintServiceState.CONNECTING -> {
                transitionTo(connectingCommandHandler(printContext))
                showConnecting()
                postMessage(CONNECTING)
            }
            PrintServiceState.RECONNECTING -> {
                transitionTo(reconnectingCommandHandler(printContext))
                showReconnecting()
                postMessage(RECONNECTING)
            }
            PrintServiceState.CONNECTED -> {
                transitionTo(connectedCommandHandler(printContext))
                showConnected()
                // Once connected, the periodic retries and the watch on printer readiness are no
                // longer needed.
                periodicReconnectSubscription?.dispose()
                waitForReadySubscription?.dispose()
                reconnectCounter.set(0)
                postMessage(CONNECTED)
                // Runs after the handler swap, so the command taken from the buffer reaches the
                // connected handler and prints. A finished print returns here, and the next
                // buffered command follows.
                printFromBuffer()
            }
            PrintServiceState.PRINTING -> {
                transitionTo(printingCommandHandler(printContext))
                showPrinting()
                postMessage(PRINTING)
            }
            PrintServiceState.NOT_READY -> {
                transitionTo(notReadyCommandHandler(printContext))
                showNotReady()
                postMessage(NOT_READY)
            }
        }
    }

    /**
     * Takes at most one command per call; a null result dispatches nothing.
     */
    private fun printFromBuffer() {
        printCommandBuffer.extractFirstActualCommend()?.let { command ->
            commandHandler(command)
        }
    }

    /**
     * Builds the new driver from the current preferences, then enters DISCONNECTED so that the
     * dispatched ConnectToDriverCommand reaches the disconnected handler, which calls connect.
     */
    internal fun changeDriverAndConnect(printContext: PrintContext) {
        driver.disconnect()
        driver = getDriver(printContext.driverFactoryProvider)
        setState(PrintServiceState.DISCONNECTED, printContext)
        commandHandler(ConnectToDriverCommand)
    }

    /**
     * Falls back to the GPrint name when the key is absent and also when getString returns null.
     */
    private fun getDriver(driverFactoryProvider: DriverFactoryProvider): PrinterDriverApi {
        val chosenPrinter: String = sharedPreferences
            .getString(SettingsActivity.CHOSEN_PRINTER, PrinterType.GPrint.printerName) ?: PrinterType.GPrint.printerName
        return driverFactoryProvider.getDriver(chosenPrinter, applicationContext, printerIp)
    }

    /**
     * The value stored under BELT_LENGTH becomes the belt width.
     */
    private fun loadBeltSize(): BeltSize {
        val beltHeight: Int = sharedPreferences.getInt(SettingsActivity.BELT_HEIGHT, SettingsActivity.DEFAULT_BELT_HEIGHT)
        val beltWidth: Int = sharedPreferences.getInt(SettingsActivity.BELT_LENGTH, SettingsActivity.DEFAULT_BELT_LENGTH)
        return BeltSize(beltHeight, beltWidth)
    }

    /**
     * Only Bluetooth connection-state change broadcasts reach the receiver.
     */
    private fun registerBluetoothConnectionReceiver() {
        IntentFilter()
            .apply { addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) }
            .let { intentFilter ->
                registerReceiver(bluetoothConnectionReceiver, intentFilter)
            }
    }

    private fun configureService() {
        createNotificationChannel()
        startService()
    }

    /**
     * Notification channels exist only from API 26, so older devices skip this and post without
     * one.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(NotificationCreator.CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            channel.lightColor = Color.BLUE
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * startForeground requires a non-zero id; every show* method below reuses SERVICE_ID, so each
     * one replaces this notification.
     */
    private fun startService() {
        startForeground(
            SERVICE_ID,
            notificationCreator.getStickyNotification(
                getString(R.string.notification_printer_disconnected),
                R.drawable.error
            )
        )
    }

    /**
     * The chosen printer decides the transport: Bluetooth for GPrint and Wi-Fi for Zebra. A name
     * matching neither leaves the state unchanged.
     */
    internal fun connect(printContext: PrintContext) {
        val chosenPrinter: String? = sharedPreferences
            .getString(SettingsActivity.CHOSEN_PRINTER, PrinterType.GPrint.printerName)
        if (chosenPrinter == PrinterType.GPrint.printerName) {
            logger.info(SERVICE_TRY_TO_CONNECT_TO_PRINTER + PrinterType.GPrint.printerName)
            // getDefaultAdapter returns null on devices without Bluetooth, so that case takes the
            // same path as a disabled adapter.
            if (BluetoothAdapter.getDefaultAdapter() != null &&
                BluetoothAdapter.getDefaultAdapter()!!.isEnabled
            ) {
                setState(PrintServiceState.CONNECTING, printContext)
                tryToConnect(printContext)
            } else {
                logger.info(SERVICE_ASK_FOR_BLUETOOTH_ON)
                requestBluetoothOn()
                // Asks the UI to enable Bluetooth, then falls back to DISCONNECTED, whose periodic
                // timer retries later.
                setState(PrintServiceState.DISCONNECTED, printContext)
            }
        } else if (chosenPrinter == PrinterType.Zebra.printerName) {
            logger.info(SERVICE_TRY_TO_CONNECT_TO_PRINTER + PrinterType.Zebra.printerName)
            (getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .let { wifi ->
                    if (wifi.isWifiEnabled) {
                        setState(PrintServiceState.CONNECTING, printContext)
                        tryToConnect(printContext)
                    } else {
                        logger.info(SERVICE_ASK_FOR_WIFI_ON)
                        requestWifiOn()
                        setState(PrintServiceState.DISCONNECTED, printContext)
                    }
                }
        }
    }

    /**
     * Unlike connect, this throws away the current driver and builds a fresh one from the
     * preferences, so a changed printer IP or printer choice is picked up. It also counts the
     * attempt.
     */
    private fun reconnect(printContext: PrintContext) {
        val chosenPrinter: String? = sharedPreferences
            .getString(SettingsActivity.CHOSEN_PRINTER, PrinterType.GPrint.printerName)
        if (chosenPrinter == PrinterType.GPrint.printerName) {
            if (BluetoothAdapter.getDefaultAdapter() != null &&
                BluetoothAdapter.getDefaultAdapter()!!.isEnabled
            ) {
                // The counter grows before the attempt starts, so reconnectToDriverCircle sees
                // every attempt that has begun.
                reconnectCounter.incrementAndGet()
                driver.disconnect()
                driver = getDriver(printContext.driverFactoryProvider)
                tryToConnect(printContext)
            } else {
                logger.info(SERVICE_ASK_FOR_BLUETOOTH_ON)
                setState(PrintServiceState.DISCONNECTED, printContext)
                requestBluetoothOn()
            }
        } else if (chosenPrinter == PrinterType.Zebra.printerName) {
            (getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .let { wifi ->
                    if (wifi.isWifiEnabled) {
                        reconnectCounter.incrementAndGet()
                        driver.disconnect()
                        driver = getDriver(printContext.driverFactoryProvider)
                        tryToConnect(printContext)
                    } else {
                        logger.info(SERVICE_ASK_FOR_WIFI_ON)
                        // Entering DISCONNECTED resets the counter and ends the cycle until the
                        // next timer tick.
                        setState(PrintServiceState.DISCONNECTED, printContext)
                        requestWifiOn()
                    }
                }
        }
    }

    /**
     * connect() emits readiness states: Ready moves the service to CONNECTED and NotReady moves it
     * to NOT_READY, while any other value is ignored.
     */
    private fun tryToConnect(printContext: PrintContext) {
        logger.info(SERVICE_CONNECTING_TO_PRINTER)
        driver
            .connect()
            .observeOn(Schedulers.trampoline())
            .subscribe({
                if (it is PrinterDriverApi.PrinterReadyState.Ready) {
                    logger.info(SERVICE_CONNECTED_TO_PRINTER_SUCCESSFULLY)
                    setState(PrintServiceState.CONNECTED, printContext)
                } else if (it is PrinterDriverApi.PrinterReadyState.NotReady) {
                    logger.info(PRINTER_NOT_READY + it.status)
                    setState(PrintServiceState.NOT_READY, printContext)
                }
            }, {
                logger.info(SERVICE_START_RECONNECTING_TO_PRTINTER)
                // A failed connect goes through the current handler. In RECONNECTING this
                // continues the capped cycle, and in the other states it first switches to
                // RECONNECTING.
                commandHandler(ReconnectToDriverCommand)
            })
            .let { subscriptions.add(it) }
    }

    /**
     * commandHandler changes only here, after its initial no-op value.
     */
    private fun transitionTo(handler: (ServiceCommand) -> Unit) {
        commandHandler = handler
    }

    /**
     * The interval emits first after 15 seconds and then every 15 seconds on RxJava's computation
     * scheduler, so ticks reach commandHandler from a background thread. The disconnected handler
     * answers a tick with a reconnect cycle.
     */
    private fun tryPeriodicReconnect() {
        logger.info(PERIODIC_RECONNECT_START)
        periodicReconnectSubscription = Observable
            .interval(15L, TimeUnit.SECONDS)
            .timeInterval()
            .subscribe({
                commandHandler(PeriodicReconnectToDriverCommand)
            }, {
                logger.info(PERIODIC_RECONNECT_ERROR + it.message)
            })
    }

    /**
     * Renders the label exactly as a real print would, but sends the bitmap to in-app listeners
     * instead of the driver. It leaves the state and the driver untouched, which is why every
     * state handler accepts it.
     */
    internal fun fakePrint(command: FakePrintPictureCommand) {
        Single
            .fromCallable { bitmapBuilder.buildBitmap(template, command.payload, beltSize.beltHeight, beltSize.beltWidth) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap ->
                publishTaskStatus(command, STATUS.PRINTING)
                val intent = Intent(PRINT_SERVICE_ACTION)
                intent.putExtra(PRINT_SERVICE_MESSAGE, PRINT_FAKE_STICKER)
                intent.putExtra(PRINT_SERVICE_BITMAP, bitmap)
                intent.putExtra(STICKER_INFO, command.stickerInfo)
                intent.putExtra(STICKER_ID, command.stickerId)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                publishTaskStatus(command, STATUS.PRINTED)
                logger.info(FAKE_PRINTING_LABEL + "\nLabel ID: ${command.stickerId}\n${command.payload}\nBitmap: $bitmap")
            }, {
                logger.info(FAKE_PRINTING_LABEL + command.stickerId + FAILED_WITH + it)
                publishTaskStatus(command, STATUS.FAILED)
            })
            .let { subscriptions.add(it) }
    }

    private fun publishTaskStatus(
        command: FakePrintPictureCommand,
        status: STATUS    ) {
            publishTaskStatue(this, TaskStatus(command.stickerId, status))
    }

    @WorkerThread
    internal suspend fun print(command: PrintPictureCommand, printContext: PrintContext) {
        // PRINTING is set before the bitmap is built, so print commands arriving during the render
        // are already buffered.
        setState(PrintServiceState.PRINTING, printContext)
        publishTaskStatue(this, TaskStatus(command.stickerId, STATUS.PRINTING))
        // runCatching turns any exception from the build into null, which falls through to the
        // elvis branch below.
        runCatching { bitmapBuilder.buildBitmap(template, command.payload, beltSize.beltHeight, beltSize.beltWidth) }
            .getOrNull()
            ?.let {
                // PrintSettings takes the width before the height, the reverse of the order passed
                // to buildBitmap.
                PrintSettings(it, command.count, command.printParams, beltSize.beltWidth, beltSize.beltHeight)
            }?.let {
                logger.info(PRINTING_LABEL + "\nLabel ID: ${command.stickerId}\n${command.payload}\nBitmap: ${it.bitmap}")
                // Errors from the print flow go to handlePrintError, and each value the flow emits
                // publishes PRINTED.
                driver.print(it)
                    .catch { e ->
                        handlePrintError(printContext, command, e)
                    }.collect {
                        publishTaskStatue(this, TaskStatus(command.stickerId, STATUS.PRINTED))
                        // setState runs on the main thread here, and the CONNECTED state it enters
                        // then pulls the next buffered command.
                        withContext(Dispatchers.Main) {
                            logger.info(PRINTING_LABEL + command.stickerId + " finished")
                            setState(PrintServiceState.CONNECTED, printContext)
                        }
                    }
            }
            // A template that renders no bitmap fails the task, and the printer takes the next one.
            ?: withContext(Dispatchers.Main) {
                publishTaskStatue(this@PrintService, TaskStatus(command.stickerId, STATUS.FAILED))
                setState(PrintServiceState.CONNECTED, printContext)
            }
    }

    @WorkerThread
    internal fun handlePrintError(
        printContext: PrintContext,
        command: PrintPictureCommand,
        e: Throwable
    ) {
        // Starts watching printer readiness before entering NOT_READY, so a later true value moves
        // the service back to CONNECTED.
        waitForPrinterReady(printContext)
        logger.info(PRINTING_LABEL + command.stickerId + " " + FAILED_WITH + e.message)
        // The failed command goes back into the buffer, so the same sticker id can be reported
        // FAILED and later PRINTED.
        publishTaskStatue(this, TaskStatus(command.stickerId, STATUS.FAILED))
        printCommandBuffer.addCommand(command)
        setState(PrintServiceState.NOT_READY, printContext)
    }

    /**
     * Only a true value acts. Entering CONNECTED disposes this subscription and drains the buffer;
     * false values are ignored.
     */
    @WorkerThread
    private fun waitForPrinterReady(printContext: PrintContext) {
        waitForReadySubscription = driver.printerStateSubject
            .subscribe({
                if (it) {
                    setState(PrintServiceState.CONNECTED, printContext)
                }
            }, {
                logger.info(WAITING_FOR_PRINTER_READY_ERROR + it.message)
            })
    }

    /**
     * Each show method replaces the one foreground notification under SERVICE_ID with a text and
     * an icon for the new state.
     */
    private fun showDisconnected() {
        notificationManager.notify(
            SERVICE_ID,
            notificationCreator.getStickyNotification(
                getString(R.string.notification_printer_disconnected),
                R.drawable.error
            )
        )
    }

    private fun showReconnecting() {
        notificationManager.notify(
            SERVICE_ID,
            notificationCreator.getStickyNotification(
                getString(R.string.notification_printer_reconnected),
                R.drawable.ic_reconnecting
            )
        )
    }

    private fun showConnecting() {
        notificationManager.notify(
            SERVICE_ID,
            notificationCreator.getStickyNotification(
                getString(R.string.notification_printer_connecting),
                R.drawable.connecting
            )
        )
    }

    private fun showConnected() {
        notificationManager.notify(
            SERVICE_ID,
            notificationCreator.getStickyNotification(
                getString(R.string.notification_printer_connected),
                R.drawable.ok
            )
        )
    }

    private fun showNotReady() {
        notificationManager.notify(
            SERVICE_ID,
            notificationCreator.getStickyNotification(
                getString(R.string.notification_printer_not_ready),
                R.drawable.ic_not_ready
            )
        )
    }

    private fun showPrinting() {
        notificationManager.notify(
            SERVICE_ID,
            notificationCreator.getStickyNotification(
                getString(R.string.notification_printer_printing),
                R.drawable.printing
            )
        )
    }

    /**
     * State names and toast requests share one local broadcast action and are told apart by the
     * PRINT_SERVICE_MESSAGE extra. The toast text is added only when given.
     */
    internal fun postMessage(message: String, textForToast: String? = null) {
        Intent(PRINT_SERVICE_ACTION)
            .apply {
                putExtra(PRINT_SERVICE_MESSAGE, message)
                if (textForToast != null) putExtra(TEXT_FOR_TOAST, textForToast)
            }
            .let {
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(it)
            }
    }

    /**
     * Sends only a request; enabling Bluetooth is left to whoever receives the broadcast.
     */
    private fun requestBluetoothOn() {
        Intent(PRINT_SERVICE_ACTION)
            .apply {
                putExtra(PRINT_SERVICE_MESSAGE, REQUEST_BLUETOOTH_ON)
            }
            .let {
                LocalBroadcastManager.getInstance(this).sendBroadcast(it)
            }
    }

    /**
     * Sends only a request; enabling Wi-Fi is left to whoever receives the broadcast.
     */
    private fun requestWifiOn() {
        Intent(PRINT_SERVICE_ACTION)
            .apply {
                putExtra(PRINT_SERVICE_MESSAGE, REQUEST_WIFI_ON)
            }
            .let {
                LocalBroadcastManager.getInstance(this).sendBroadcast(it)
            }
    }

    /**
     * Disconnects the printer before dropping foreground status. stopForeground(true) also removes
     * the sticky notification.
     */
    private fun stopService(startId: Int) {
        logger.info(SERVICE_TURNS_OFF)
        driver.disconnect()
        stopForeground(true)
        stopSelf(startId)
    }

    /**
     * Clients can only start the service with intents, because binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; this pairs with the registration made in onCreate.
        unregisterBluetoothConnectionReceiver()
        // Disposes the connect and fake print subscriptions added to the composite, then the
        // periodic reconnect timer and the printer-state subscription, and ends the printing thread.
        subscriptions.clear()
        periodicReconnectSubscription?.dispose()
        waitForReadySubscription?.dispose()
        printingContext.close()
    }

    private fun unregisterBluetoothConnectionReceiver() {
        unregisterReceiver(bluetoothConnectionReceiver)
    }

    /**
     * Each value selects one handler lambda in setState and one broadcast string.
     */
    enum class PrintServiceState {
        NOT_READY,
        CONNECTED,
        DISCONNECTED,
        RECONNECTING,
        CONNECTING,
        PRINTING
    }

    /**
     * Some string values differ from their constant names, so senders and receivers must use these
     * constants rather than literal strings.
     */
    companion object {
        const val PRINT_SERVICE_ACTION = "PRINT_SERVICE_ACTION"
        const val PRINT_SERVICE_MESSAGE = "PRINT_SERVICE_MESSAGE"
        const val PRINT_SERVICE_BITMAP = "PRINT_SERVICE_HTML"
        const val PRINT_FAKE_STICKER = "PRINT_FAKE_STICKER"
        const val STICKER_INFO = "STICKER_INFO"
        const val STICKER_ID = "STICKER_ID"
        const val ACTION_PRINT_PICTURE = "ACTION_PRINT_PICTURE"
        const val ACTION_CONNECT_TO_DRIVER = "ACTION_CONNECT_TO_DRIVER"
        const val ACTION_CHANGE_DRIVER = "ACTION_CHANGE_DRIVER"
        const val ACTION_UPDATE_BELT_SIZE = "ACTION_CHANGE_BELT_SIZE"
        const val ACTION_FAKE_PRINT = "ACTION_FAKE_PRINT"
        const val ACTION_UPDATE_PRINTER_IP = "ACTION_UPDATE_PRINTER_IP"
        const val ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE"
        const val ACTION_SHOW_REC_BUTTON = "ACTION_SHOW_REC_BUTTON"
        const val SHOW_TOAST_INFO = "SHOW_TOAST_INFO"
        const val TEXT_FOR_TOAST = "TEXT_FOR_TOAST"
        const val REQUEST_BLUETOOTH_ON = "REQUEST_BLUETOOTH_ON"
        const val REQUEST_WIFI_ON = "REQUEST_WIFI_ON"
        /**
         * These state names are broadcast as the PRINT_SERVICE_MESSAGE value on every state
         * change.
         */
        const val RECONNECTING = "RECONNECTING"
        const val CONNECTING = "CONNECTING"
        const val CONNECTED = "CONNECTED"
        const val DISCONNECTED = "DISCONNECTED"
        const val NOT_READY = "NOT_READY"
        const val PRINTING = "PRINTING"
        const val PAYLOAD = "PAYLOAD"
        const val PRINT_PARAMS = "ROTATION_ANGLE"
        const val TEMPLATE = "TEMPLATE"
        const val STICKER_COUNT = "STICKER_COUNT"
        const val PRINT_PICTURE_COMMAND_BUFFER_TIME_STORING = 1000 * 60 * 15L // 15 minutes
        private const val NO_PAYLOAD = "No payload"
        private const val NO_SUCH_ACTIONS = "No such actions"
        private const val DEVICE_ALREADY_CONNECTED = "Device already connected"
        private const val DEVICE_ALREADY_TRY_CONNECT = "Device is already trying to connect at the moment"
        /**
         * Shared by startForeground and every notify call, so only one service notification is
         * ever shown.
         */
        private const val SERVICE_ID = 1
        private const val CHANNEL_NAME = "PRINTER_CHANNEL"
        private const val PERIODIC_RECONNECT_START = "Periodic reconnect start"
        private const val PERIODIC_RECONNECT_ERROR = "Periodic reconnect error: "
        private const val SERVICE_RECONNECTING_ATTEMPT = "Service reconnecting attempt "
        private const val SERVICE_START_RECONNECTING_TO_PRTINTER = "Service start reconnecting to printer"
        private const val SERVICE_TRY_TO_CONNECT_TO_PRINTER = "Service try to connect to printer "
        private const val SERVICE_CONNECTING_TO_PRINTER = "Service connecting to printer"
        private const val SERVICE_CONNECTED_TO_PRINTER_SUCCESSFULLY = "Service connected to printer successfully"
        private const val SERVICE_ASK_FOR_BLUETOOTH_ON = "Service ask for bluetooth on"
        private const val SERVICE_ASK_FOR_WIFI_ON = "Service ask for wifi on"
        private const val SERVICE_TURNS_OFF = "The service turns off and disconnects from the printer"
        private const val STICKER = "Sticker: "
        private const val PRINTING_LABEL = "Printing label: "
        private const val FAKE_PRINTING_LABEL = "Fake printing label: "
        private const val FAILED_WITH = "failed with: "
        private const val WAITING_FOR_PRINTER_READY_ERROR = "Waiting for printer ready error: "
        private const val PRINTER_NOT_READY = "Printer is not ready: "
        private const val PRINTING_THREAD_NAME = "Printing"
        private const val WAS_ADDED_TO_BUFFER = " was added to buffer"
        private const val DEVICE_ALREADY_CONNECTED_BUT_NOT_READY = "Device already connected, printer is not ready to print"
        private const val DEVICE_ALREADY_CONNECTED_PRINTER_PRINTING = "Device already connected, printer is printing"
    }
}
