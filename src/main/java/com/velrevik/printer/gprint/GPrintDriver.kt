/*
 * Drives a Bluetooth label printer. connect() takes a device address from the stored parameters,
 * from bonded devices or from discovery, and reports the result through a ConnectionListener fed
 * by a main-thread handler and a broadcast receiver. print() checks the printer state, then builds
 * a TSC command around the bitmap label and sends it on a single printing thread with an 8-second
 * timeout. After a failure, checkForReadyState polls the device until it reports READY and signals
 * printerStateSubject. mPrinterParam is mutable state shared by the connection path, the handler
 * and the callbacks, and only some of those paths save it.
 */
package com.velrevik.printer.gprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.velrevik.printer.coreapi.PrintParams
import com.velrevik.printer.coreapi.PrintSettings
import com.velrevik.printer.coreapi.PrinterDriverApi
import com.velrevik.printer.coreapi.PrinterDriverApi.PrinterReadyState
import com.velrevik.printer.gprint.callback.ConnectionListener
import com.velrevik.printer.gprint.command.GpCom
import com.velrevik.printer.gprint.command.TscCommand
import com.velrevik.printer.gprint.entity.BitmapPrinterTask
import com.velrevik.printer.gprint.exception.ConnectionLostException
import com.velrevik.printer.gprint.exception.PrinterNotReadyException
import com.velrevik.printer.gprint.io.GpDevice
import com.velrevik.printer.gprint.io.PrinterParameters

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.net.ConnectException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GPrintDriver(
    internal val context: Context,
    private val settingsStorage: PrinterParametersStorage
) : PrinterDriverApi(),
    IGPrintDriver {


    /**
     * Must be assigned, through connect(listener), before any Bluetooth broadcast or handler
     * message arrives, since both call it unguarded and reading an unassigned lateinit property
     * throws.
     */
    lateinit var connectionListener: ConnectionListener

    /**
     * Holds the running ready-state poll so that a new call, or a READY result, can dispose it.
     */
    private var waitForReadySubscription: Disposable? = null
    private val waitingContext = newSingleThreadContext("Waiting")
    /**
     * Timeout in milliseconds for every block run by waitCallOnPrinter.
     */
    internal val printerCommandTimeout = 8000L
    internal val logger: Logger = LoggerFactory.getLogger(GPrintDriver::class.java.simpleName)
    /**
     * Label size passed to the TSC SIZE instruction; print() overwrites both, taking the width
     * from beltHeight and the height from beltWidth.
     */
    private var labelWidth = 40
    private var labelHeight = 110

    /**
     * Loaded at construction and reloaded in disconnect(); other methods change it in place, and
     * only the CONNECTED message and the failed paired search save it.
     */
    internal var mPrinterParam: PrinterParameters = settingsStorage.loadParameters()

    /**
     * Shared with ConnectionHelper; disconnect() empties it by unregistering each receiver.
     */
    private val registeredReceivers by lazy { mutableListOf<BroadcastReceiver>() }

    internal val mDevice by lazy { GpDevice() }

    internal val printerStateRequester: PrinterStateRequester by lazy {
        PrinterStateRequesterImpl(mDevice)
    }
    internal val helper by lazy {
        ConnectionHelper(context, registeredReceivers)
    }

    /**
     * Keeps the last state requested after a Ready connection, so each new subscriber of
     * getPrinterState receives it at once.
     */
    private val stateBehaviorSubject by lazy { BehaviorSubject.create<GpCom.PrinterState>() }

    /**
     * Single thread that runs all blocks of waitCallOnPrinter.
     */
    private val printingContext = newSingleThreadContext("PRINTING_THREAD_NAME")

    /**
     * Emits true when the poll in checkForReadyState sees READY; an error in that poll terminates
     * it.
     */
    override val printerStateSubject = PublishSubject.create<Boolean>()

    /**
     * Each subscription starts a new connection attempt. On Ready, the device state is requested
     * on an io thread and pushed to stateBehaviorSubject, and consecutive equal states are
     * dropped.
     */
    override fun connect(): Observable<PrinterReadyState> {
        return Observable.create<PrinterReadyState> { emitter ->
            connect(ConnectionEmitterListener(this, emitter))
        }
            .distinctUntilChanged()
            .observeOn(Schedulers.io())
            .flatMap { printerReadyState ->
                if (printerReadyState is PrinterReadyState.Ready) {
                    stateBehaviorSubject.onNext(printerStateRequester.requestPrinterState())
                }
                Observable.just(printerReadyState)
            }
            .doOnError { e ->
                logger.info("Connection ERROR : $e")
                // Because this throws inside doOnError, RxJava hands subscribers a
                // CompositeException holding both the original error and this one.
                throw Exception("Connection ERROR : $e")
            }
    }

    override fun disconnect() {
        // Each receiver is removed before it is unregistered, so one that fails to unregister
        // still leaves the list and the loop always ends.
        while (registeredReceivers.size != 0) {
            val receiver = registeredReceivers.removeAt(0)
            try {
                context.unregisterReceiver(receiver)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        // Reloading discards unsaved in-memory changes, such as an address set by discovery before
        // a connection succeeded.
        mPrinterParam = settingsStorage.loadParameters()
        if (mPrinterParam.portType == COMM_TYPE_BLUETOOTH) {
            mDevice.closePort()
        }
    }

    /**
     * The label size is set when print() is called, before the flow is collected; the printing
     * itself happens on collection.
     */
    override suspend fun print(printSettings: PrintSettings): Flow<Unit> {
        labelWidth = printSettings.beltHeight
        labelHeight = printSettings.beltWidth
        return flow {

            val state = printerStateRequester.requestPrinterState()
            // These four states block printing: a poll for READY starts and the flow fails without
            // sending anything.
            if (state == GpCom.PrinterState.PAPER_ERROR || state == GpCom.PrinterState.COVER_OPEN || state == GpCom.PrinterState.PAUSE || state == GpCom.PrinterState.PAPER_JAM) {
                checkForReadyState()
                throw PrinterNotReadyException(state.message)
            }

            try {
                // UNKNOWN is only a default; if printTask finishes in time its code is used,
                // otherwise withTimeout throws into the catch below.
                val code: GpCom.ErrorCode = waitCallOnPrinter(GpCom.ErrorCode.UNKNOWN) {
                    printTask(
                        BitmapPrinterTask(printSettings.bitmap, printSettings.count),
                        printSettings.printParams
                    )
                }
                // Any code other than SUCCESS sends the repair bytes and starts polling before the
                // flow fails.
                if (code != GpCom.ErrorCode.SUCCESS) {
                    repairPrinterAfter()
                    checkForReadyState()
                    throw PrinterNotReadyException(
                        "Error code: ${code.errorCodeMessage}\nPrinter state: ${
                            printerStateRequester.requestPrinterState().message
                        }"
                    )
                }
                emit(Unit)
            } catch (t: Throwable) {
                checkForReadyState()
                // If this state query times out, the TimeoutCancellationException escapes the
                // catch block, and the caller receives it instead of PrinterNotReadyException.
                val stateMessage = waitCallOnPrinter("TIMEOUT_ ${printerCommandTimeout}") {
                    printerStateRequester.requestPrinterState().message
                }
                throw PrinterNotReadyException("Error code: ${t.message}\nPrinter state: $stateMessage")
            }
        }
    }

    /**
     * Runs block on printingContext and waits up to printerCommandTimeout ms. On success, the
     * value the block wrote is returned. On a timeout, a cancellation or a failure in block, the
     * job is cancelled and the exception rethrown. Cancellation is cooperative, so a block stuck
     * in blocking I/O keeps the printing thread busy after the timeout.
     */
    internal suspend fun <T> waitCallOnPrinter(defValue: T, block: suspend () -> T): T {

        var value: T = defValue

        val asyncJob = CoroutineScope(printingContext).async {
            value = block()
        }
        try {
            withTimeout(printerCommandTimeout) {
                asyncJob.await()
            }
        } catch (e: Throwable) {
            asyncJob.cancel()
            throw e
        }

        asyncJob.cancel()
        return value
    }

    /**
     * Sends REPAIR_BYTE_ARRAY_SIZE zero-filled bytes in the background and returns at once,
     * without looking at the result.
     */
    internal fun repairPrinterAfter() {
        sendToPrinter(ByteArray(REPAIR_BYTE_ARRAY_SIZE))
    }

    private fun sendToPrinter(printCommand: ByteArray): GpCom.ErrorCode {
        // The send is not awaited; the returned code is the one set before launching
        var errorCode: GpCom.ErrorCode = GpCom.ErrorCode.UNKNOWN
        // Launched in GlobalScope, so the send is not tied to the caller's lifetime.
        GlobalScope.launch {
            errorCode = waitCallOnPrinter(GpCom.ErrorCode.UNKNOWN) {
                mDevice.sendDataImmediately(printCommand)
            }
        }
        return errorCode
    }

    internal fun checkForReadyState() {
        // Polls every 4 seconds, first after 4 s. It stops after the first READY. An error is
        // passed to onError, which ends printerStateSubject for all later emissions. A poll
        // already running is stopped first, so a second call never leaves two polls.
        waitForReadySubscription?.dispose()
        // The tick value is ignored; the map queries the device on the interval's own scheduler
        // thread, since subscribeOn does not move the ticks of interval.
        waitForReadySubscription = Observable.interval(4, TimeUnit.SECONDS)
            .timeInterval()
            .map {
                printerStateRequester.requestPrinterState()
            }
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                {
                    if (it == GpCom.PrinterState.READY) {
                        printerStateSubject.onNext(true)
                        waitForReadySubscription?.dispose()
                    }
                }, {
                    printerStateSubject.onError(it)
                }
            )
    }

    /**
     * Replays the last state pushed by connect() and delivers it on the main thread; nothing else
     * here pushes states into the subject.
     */
    override fun getPrinterState(): Observable<GpCom.PrinterState> {
        return stateBehaviorSubject.distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Builds one label, in order: prepare the header with the current labelWidth and labelHeight,
     * let the task draw into the builder, write the builder into the command, recycle the builder,
     * then append PRINT and send. It blocks the calling thread, so print() wraps it in
     * waitCallOnPrinter.
     */
    internal fun printTask(
        task: BitmapPrinterTask,
        printParams: PrintParams
    ): GpCom.ErrorCode {
        val command = getPreparedCommand(labelWidth, labelHeight, GAP)
        val labelBuilder = LabelBuilderImpl(labelWidth, labelHeight, printParams)
        task.buildLabel(labelBuilder)
        labelBuilder.buildIn(command)
        labelBuilder.recycle()
        return printCommand(command, task.count)
    }


    /**
     * The listener is stored first because the receiver and the handler report through it; for a
     * non-Bluetooth port type nothing is started.
     */
    fun connect(listener: ConnectionListener) {
        connectionListener = listener
        if (mPrinterParam.portType == COMM_TYPE_BLUETOOTH) {
            helper.registerBluetoothCloseBroadcast(mBluetoothReceiver, registeredReceivers)
            connectToBluetooth()
        }
    }

    /**
     * Called after a disconnect broadcast and after a failed paired-device search; it reruns
     * address selection with the current parameters.
     */
    private fun reconnect() {
        if (mPrinterParam.portType == COMM_TYPE_BLUETOOTH) {
            connectToBluetooth()
        }
    }

    private fun connectToBluetooth() {
        mPrinterParam.portType = COMM_TYPE_BLUETOOTH
        getBluetoothDevice()
    }

    /**
     * Picks the address source in this order: a stored non-empty address, then a bonded device if
     * the paired flag is set, then discovery through the helper.
     */
    private fun getBluetoothDevice() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!bluetoothAdapter.isEnabled) {
            // With Bluetooth off, the disconnect receiver is unregistered and removed from the
            // list before the failure is reported.
            if (registeredReceivers.contains(mBluetoothReceiver)) {
                context.unregisterReceiver(mBluetoothReceiver)
                registeredReceivers.remove(mBluetoothReceiver)
            }
            connectionListener.onConnectionChanged(false, ConnectException("Bluetooth is disabled"))
        } else {
            val bluetoothAddress = mPrinterParam.bluetoothAddr
            if (bluetoothAddress != null && bluetoothAddress.isNotEmpty()) {
                tryToConnectByStoredAddress()
            } else if (mPrinterParam.isPairedDevaice) {
                tryToConnectToPairedDevice(bluetoothAdapter)
            } else {
                helper.getBtAddress(BluetoothDeviceCallbackImpl(this))
            }
        }
    }

    private fun tryToConnectByStoredAddress() {
        helper.connectToDevice(
            mPrinterParam,
            mDevice,
            handler
        )
    }

    /**
     * Keeps the last matching bonded device. For example, with bonded devices named Printer_A and
     * GPrinter-2, whichever the set iterates later wins.
     */
    private fun tryToConnectToPairedDevice(bluetoothAdapter: BluetoothAdapter) {
        var printerAddress: String? = null
        val pairedDevices = bluetoothAdapter.bondedDevices
        if (pairedDevices.size > 0) {
            for (device in pairedDevices) {
                if (isGpPrinter(device.name)) {
                    printerAddress = device.address
                }
            }
        }
        if (printerAddress != null) {
            mPrinterParam.bluetoothAddr = printerAddress
            helper.connectToDevice(
                mPrinterParam,
                mDevice,
                handler
            )
        } else {
            // The address is empty here, so clearing and saving the flag makes the next pass skip
            // this branch and go to discovery, which stops this from looping.
            mPrinterParam.isPairedDevaice = false
            settingsStorage.saveParameters(mPrinterParam)
            reconnect()
        }
    }

    /**
     * Appends PRINT for count copies, turns the command list into a primitive byte array and sends
     * it synchronously. A failure code is also shown as a toast, posted to the main thread.
     */
    private fun printCommand(tscCommand: TscCommand, count: Int): GpCom.ErrorCode {
        tscCommand.addPrint(count)
        val command = tscCommand.command.toTypedArray()
        val errorCode = mDevice.sendDataImmediately(with(PrintUtils) { command.toPrimitive() })
        if (errorCode != GpCom.ErrorCode.SUCCESS) {
            handler.post {
                showToast(context, GpCom.getErrorText(errorCode), false)
            }
        }
        return errorCode
    }

    /**
     * Header for every label: size, gap, backward direction with no mirroring, origin 0,0, tear
     * mode on, and a cleared image buffer, ahead of the label content.
     */
    private fun getPreparedCommand(width: Int, height: Int, gap: Int): TscCommand {
        val command = TscCommand()
        command.addSize(width, height)
        command.addGap(gap)
        command.addDirection(TscCommand.DIRECTION.BACKWARD, TscCommand.MIRROR.NORMAL)
        command.addReference(0, 0)
        command.addTear(TscCommand.ENABLE.ON)
        command.addCls()

        return command

    }

    /**
     * On an ACL disconnect or disconnect request, it closes the port, reports OFFLINE and starts a
     * new connection attempt. The adapter turning off is reported as a lost connection; other
     * adapter states are ignored.
     */
    private val mBluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED == action) {
                mDevice.closePort()
                connectionListener.onStateChanged(GpCom.PrinterState.OFFLINE)
                reconnect()
            }

            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_OFF -> connectionListener.onConnectionChanged(
                        false,
                        ConnectionLostException("Local Bluetooth adapter is off")
                    )
                }
            }
        }

        override fun toString() = "mBluetoothReceiver"
    }

    /**
     * Runs on the main thread and is passed to ConnectionHelper.connectToDevice. It handles state
     * updates, received data and the device name.
     */
    internal val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MESSAGE_UPDATE_STATE -> when (msg.data.getInt(GpDevice.DEVICE_STATUS)) {
                    CONN_STATE_FAILED -> {
                        // The address and paired flag are cleared only in memory; they are not
                        // saved, so disconnect() reloads the stored values.
                        mPrinterParam.bluetoothAddr = ""
                        mPrinterParam.isPairedDevaice = false
                        connectionListener.onConnectionChanged(
                            false,
                            ConnectionLostException("State connection failed")
                        )
                    }
                    CONN_STATE_LOST -> connectionListener.onConnectionChanged(
                        false,
                        ConnectionLostException("State connection lost")
                    )
                    CONN_STATE_CONNECTED -> {
                        // Only a successful connection saves the parameters, including an address
                        // found by discovery or among bonded devices.
                        mPrinterParam.isPairedDevaice = true
                        settingsStorage.saveParameters(mPrinterParam)
                        connectionListener.onConnectionChanged(
                            true,
                            ConnectException("State connected")
                        )
                    }
                }
                MESSAGE_RECEIVE_DATA -> {
                    val cnt = msg.data.getInt(GpDevice.DEVICE_READ_CNT)
                    val readBuffer = msg.data.getByteArray(GpDevice.DEVICE_READ)
                    // Copies the first cnt bytes into the receive queue, skipping 0x13; for
                    // example, a buffer 1B 13 00 with cnt 3 queues 1B and 00.
                    for (i in 0 until cnt) {
                        if (readBuffer!![i].toInt() != 0x13) {
                            mDevice.mReceiveQueue.offer(readBuffer[i])
                        }
                    }
                }
                MESSAGE_DEVICE_NAME -> {
                    // The device name is decoded with the platform default charset.
                    val deviceName = String(msg.obj as ByteArray)
                    showToast(context, "Connected to $deviceName", false)
                }

            }
        }
    }

    companion object {
        private const val GP_2120_FT = "gprinter"
        private const val PRINTER_NAME = "printer_"

        private const val REPAIR_BYTE_ARRAY_SIZE = 40000

        private const val GAP = 2

        /**
         * Port type value that marks a Bluetooth connection in PrinterParameters.
         */
        private const val COMM_TYPE_BLUETOOTH = 4

        // Handler message types
        private const val MESSAGE_UPDATE_STATE = 1
        private const val MESSAGE_RECEIVE_DATA = 2
        private const val MESSAGE_DEVICE_NAME = 4

        // Values of "device_status"
        private const val CONN_STATE_CONNECTED = 3
        private const val CONN_STATE_LOST = 4
        private const val CONN_STATE_FAILED = 5

        /**
         * Case-insensitive prefix test against the two name prefixes, where a null name never
         * matches. Example: GPrinter 2120 matches gprinter, Printer_01 matches printer_, and
         * MyPrinter matches neither.
         */
        fun isGpPrinter(name: String?): Boolean {
            return name != null && (name.lowercase(Locale.getDefault())
                .startsWith(GP_2120_FT) || name.lowercase(Locale.getDefault())
                .startsWith(PRINTER_NAME))
        }

    }

}
