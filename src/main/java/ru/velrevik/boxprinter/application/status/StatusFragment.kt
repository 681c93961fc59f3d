/*
 * Runs the status screen, which shows the printer connection, device registration and app-update
 * state, and offers environment, test print, fake printer, app info and settings actions from the
 * options menu. The Moxy presenter drives the screen through the StatusView callbacks. The print
 * service reports its progress by local broadcasts, and messageReceiver maps those onto the same
 * show methods. On view creation the fragment either starts the print service at once or, on a
 * first run without fine location permission, shows a connect button that asks for the permission
 * first. Faked print jobs arrive as broadcast bitmaps, go to the presenter, and come back as a
 * list whose items open a full-screen preview.
 */
package ru.velrevik.boxprinter.application.status

import android.Manifest.permission
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.graphics.Bitmap
import android.graphics.Bitmap.createBitmap
import android.graphics.Matrix
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ImageView.ScaleType.MATRIX
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.velrevik.permissions.PermissionFlow
import com.velrevik.permissions.isGranted
import com.velrevik.printer.core.PrintService
import com.velrevik.printer.core.PrintServiceApi
import com.velrevik.printer.core.settings.SettingsActivity

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import moxy.ktx.moxyPresenter

import org.slf4j.LoggerFactory

import ru.velrevik.boxprinter.R
import ru.velrevik.boxprinter.application.base.BaseFragment
import ru.velrevik.boxprinter.application.entity.LabelPrintingFaked
import ru.velrevik.boxprinter.application.getApp
import ru.velrevik.boxprinter.application.status.view.AppUpdateRequiredView
import ru.velrevik.boxprinter.application.status.view.DeviceRegistrationView
import ru.velrevik.boxprinter.application.status.view.PrinterConnectionView
import ru.velrevik.boxprinter.infrastructure.api.LabelPrinterEnvironment

class StatusFragment : BaseFragment(R.layout.fragment_status), StatusView {

    /**
     * Built lazily because requireContext() throws until the fragment is attached, so it cannot be
     * evaluated at construction.
     */
    private val printServiceApi by lazy { PrintServiceApi(requireContext()) }

    /**
     * These four are bound in onViewCreated, and any show call that reaches them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var printerConnectionView: PrinterConnectionView
    private lateinit var appUpdateRequiredView: AppUpdateRequiredView
    private lateinit var deviceRegistrationView: DeviceRegistrationView
    private lateinit var labelsPrintingFakedView: ListView

    /**
     * The references are kept so that hide calls from the presenter, and onPause, can dismiss the
     * dialog last shown. Each show replaces the reference.
     */
    private var environmentDialog: AlertDialog? = null
    private var appInfoDialog: AlertDialog? = null
    private var labelPrintingFakedDialog: AlertDialog? = null
    /**
     * Mirrors the presenter's fake-printer flag. It is read only when the options menu is
     * prepared, to set the check mark.
     */
    private var fakePrinterState: Boolean = false

    private val presenter by moxyPresenter { getApp().appComponent.statusPresenter() }

    /**
     * In this class the private preferences file holds only the first-run flag.
     */
    private val sharedPreferences by lazy {
        requireContext().getSharedPreferences(LABEL_PRINTER_SHARED_PREFS, Context.MODE_PRIVATE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true)
        printerConnectionView = view.findViewById(R.id.printer)
        appUpdateRequiredView = view.findViewById(R.id.app_update_required_view)
        deviceRegistrationView = view.findViewById(R.id.device_registration_view)
        labelsPrintingFakedView = view.findViewById(R.id.labels_printing_faked_view)

        // The update banner stays hidden until the presenter calls showAppUpdateRequired.
        appUpdateRequiredView.setVisibility(View.GONE)
        // If no app can handle UPDATE_URI, startActivity throws ActivityNotFoundException and the
        // web fallback is opened instead. A failure of the fallback is not caught.
        appUpdateRequiredView.setOnUpdateClickListener {
            try {
                open(UPDATE_URI)
            } catch (_: ActivityNotFoundException) {
                open(UPDATE_FALLBACK_URI)
            }
        }
        // The registration page opens in a Custom Tab whose toolbar uses the app's primary color.
        deviceRegistrationView.onClick {
            CustomTabsIntent
                .Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                        .build()
                ).build()
                .launchUrl(requireContext(), "https://auth.example/device/register".toUri())
        }
        deviceRegistrationView.onRevokeClick {
            presenter.onRevokeClick()
        }
        // The adapter's items are LabelPrintingFaked objects. The dialog is stored so that onPause
        // can close it.
        labelsPrintingFakedView.setOnItemClickListener { parent, _, position, _ ->
            labelPrintingFakedDialog = showLabelPrintingFakedDialog(parent.getItemAtPosition(position) as LabelPrintingFaked)
        }
        // Unregistered in onDestroyView, so a view made again registers it once.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(messageReceiver,
            IntentFilter(PrintService.PRINT_SERVICE_ACTION)
        )


        // Runs after the views are bound because it may show the connect button on
        // printerConnectionView.
        checkFirstLaunch()
    }

    override fun onPause() {
        // Only the faked-label preview is closed on pause. Closing it here does not call
        // presenter.onLabelPrintingFakedDismiss, which a tap on the image does.
        labelPrintingFakedDialog?.dismiss()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_fragment_status, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // The environment item and the fake-printer item are both hidden every time the menu is
        // prepared. The fake-printer item still gets its check state from fakePrinterState.
        val envMenuItem = menu.findItem(R.id.environment)
        envMenuItem.setVisible(false)

        val useFakePrinterMenuItem = menu.findItem(R.id.useFakePrinter)
        useFakePrinterMenuItem.setVisible(false)

        val useFakePrinterCheckedMenuItem = menu.findItem(R.id.useFakePrinter)
        useFakePrinterCheckedMenuItem.setChecked(fakePrinterState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.environment -> presenter.onEnvironmentClick()
            R.id.printing_test -> presenter.printTestLabel()
            // Passes the state from before the click, because Android does not toggle checkable
            // options-menu items itself. The presenter reports the new state through
            // showFakePrinterState.
            R.id.useFakePrinter -> presenter.onFakePrinterClick(item.isChecked)
            R.id.version -> presenter.onAppInfoClick()
            R.id.print_settings -> startActivity(
                Intent(activity, SettingsActivity::class.java)
            )
        }
        // Returns true for every item, unknown ids included, so no other handler sees the
        // selection.
        return true
    }

    /**
     * The callback runs only when OK is pressed. The dialog is built fresh on each call and is not
     * stored.
     */
    override fun showPrinterPermissionRationale(callback: (() -> Unit)?) {
        val dialog = AlertDialog.Builder(context)
            .setMessage(R.string.printer_permission_rationale)
            .setPositiveButton(android.R.string.ok) { _, _ -> callback?.invoke() }
            .create()
        dialog.show()
    }

    override fun showPrinterSearching() {
        printerConnectionView.showPrinterSearching()
    }

    override fun showPrinterReconnecting() {
        printerConnectionView.showPrinterReconnecting()
    }

    override fun showPrinterPrinting() {
        printerConnectionView.showPrinterPrinting()
    }

    /**
     * Unlike the other printer states, this one also raises a toast.
     */
    override fun showPrinterNotReady() {
        val message = resources.getString(R.string.printer_not_ready)
        showToastNotification(message)
        printerConnectionView.showPrinterNotReady()
    }

    override fun showPrinterConnected() {
        printerConnectionView.showPrinterConnected()
    }

    override fun showPrinterNotConnected() {
        printerConnectionView.showNotFound()
    }

    /**
     * Kept so that each new message cancels the one still showing instead of queueing behind it.
     */
    private var toastNotification: Toast? = null
    override fun showToastNotification(msg: String) {
        toastNotification?.cancel()
        toastNotification = Toast.makeText(context, msg, Toast.LENGTH_LONG)
        toastNotification?.show()
    }

    override fun showAuthRegistered() {
        deviceRegistrationView.showRegistered()
    }

    override fun showAuthRegistration() {
        deviceRegistrationView.showRegistration()
    }

    override fun showAuthRecovering() {
        deviceRegistrationView.showAuthRecovering()
    }

    /**
     * Only stores the flag, which takes effect the next time the options menu is prepared.
     */
    override fun showFakePrinterState(state: Boolean) {
        fakePrinterState = state
    }

    override fun showLabelsPrintingFaked(labels: List<LabelPrintingFaked>) {
        // Each call replaces the whole adapter. getView overwrites both lines with stickerInfo and
        // at, so the item's toString never shows.
        labelsPrintingFakedView.adapter = object : ArrayAdapter<LabelPrintingFaked>(
            requireContext(),
            android.R.layout.simple_list_item_2,
            android.R.id.text1,
            labels
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.findViewById<TextView>(android.R.id.text1).text = labels[position].stickerInfo
                view.findViewById<TextView>(android.R.id.text2).text = labels[position].at
                return view
            }
        }
    }

    override fun hideEnvironmentDialog() {
        environmentDialog?.dismiss()
    }

    override fun showEnvironmentDialog(environment: LabelPrinterEnvironment) {
        // Inflated with the fragment's root as the parent for layout params but not attached to
        // it. This needs the root view to be a ViewGroup.
        val customView = LayoutInflater
            .from(context)
            .inflate(R.layout.dialog_environment, view as ViewGroup, false)

        val addressEditText = customView.findViewById<EditText>(R.id.address)
        val portEditText = customView.findViewById<EditText>(R.id.port)
        val useSslCheckBox = customView.findViewById<CheckBox>(R.id.useSsl)

        // The initial fill and both preset buttons share this lambda, so pressing a preset
        // overwrites whatever the user has typed.
        val setFieldValues: (environment: LabelPrinterEnvironment) -> Unit = {
            addressEditText.setText(it.address)
            portEditText.setText(it.port.toString())
            useSslCheckBox.isChecked = it.useSsl
        }

        setFieldValues(environment)

        customView.findViewById<View>(R.id.stage).setOnClickListener {
            setFieldValues(LabelPrinterEnvironment.STAGE)
        }
        customView.findViewById<View>(R.id.prod).setOnClickListener {
            setFieldValues(LabelPrinterEnvironment.PROD_PIZZA)
        }

        // The dismiss listener fires after Save, after Cancel and after hideEnvironmentDialog, so
        // onEnvironmentDismiss always follows. Because the dialog is not cancelable, back and
        // outside touches do not close it.
        environmentDialog = AlertDialog.Builder(context)
            .setTitle("Custom environment")
            .setView(customView)
            .setPositiveButton("Save") { _, _ ->
                // A port that is not a number saves nothing.
                portEditText.text.toString().toIntOrNull()?.let { port ->
                    presenter.setEnvironment(
                        LabelPrinterEnvironment(
                            addressEditText.text.toString(),
                            port,
                            useSslCheckBox.isChecked
                        )
                    )
                }
            }
            .setNegativeButton("Cancel", null)
            .setOnDismissListener { presenter.onEnvironmentDismiss() }
            .setCancelable(false)
            .create()
        environmentDialog?.show()
    }

    override fun showAppInfo(info: AppInfo) {
        // appendLine leaves a trailing newline after the second line.
        val message = buildString {
            appendLine("Version: ${info.version}")
            appendLine("App Instance: ${info.appInstanceId}")
        }

        // As with the environment dialog, onAppInfoDismiss runs on every dismissal, including one
        // started by hideAppInfo.
        appInfoDialog = AlertDialog.Builder(context)
            .setTitle("About me")
            .setMessage(message)
            .setNeutralButton("OK", null)
            .setOnDismissListener { presenter.onAppInfoDismiss() }
            .setCancelable(false)
            .create()
        appInfoDialog?.show()
    }

    override fun hideAppInfo() {
        appInfoDialog?.dismiss()
    }

    // On the first run without location permission the user starts the printer service by a button.
    private fun checkFirstLaunch() {
        // The default of true means a missing key counts as a first run.
        val isFirstRun = sharedPreferences.getBoolean(FIRST_RUN, true)
        val isLocationPermissionNotGranted = ContextCompat.checkSelfPermission(
            requireContext(),
            permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_DENIED
        // On a first run with permission denied, the button is shown and the flag is written
        // false, so a later launch still without the permission starts the service without asking.
        // On a first run with permission already granted, the service starts and the flag is never
        // written, so it stays true.
        if (isFirstRun && isLocationPermissionNotGranted) {
            printerConnectionView.showConBtn()
            // A coroutine is launched on the main dispatcher because connectToPrinter suspends
            // while it collects the permission flow and then touches views.
            printerConnectionView.onConBtnClick { GlobalScope.launch(Dispatchers.Main) { onConBtnClicked() } }
            sharedPreferences.edit().putBoolean(FIRST_RUN, false).apply()
        } else {
            printServiceApi.startService()
        }
    }

    private suspend fun onConBtnClicked() {
        connectToPrinter()
    }

    private suspend fun connectToPrinter() {
        // Every result emitted by the flow is handled. A grant starts the service and hides the
        // button. Anything else shows a toast and leaves the button in place for another try.
        PermissionFlow(requireActivity())
            .requestPermission(permission.ACCESS_FINE_LOCATION)
            .collect {
                when {
                    it.isGranted -> {
                        printServiceApi.startService()
                        printerConnectionView.hideConBtn()
                    }

                    else -> {
                        val message = resources.getString(R.string.permissions_not_granted_toast)
                        showToastNotification(message)
                    }
                }
            }
    }

    private fun fakePrintSticker(intent: Intent) {
        // Both the bitmap and stickerInfo must be present for the label to reach the presenter.
        // stickerId is only logged and may be null.
        val bitmap = intent.getParcelableExtra<Bitmap>(PrintService.PRINT_SERVICE_BITMAP)
        val stickerInfo = intent.getStringExtra(PrintService.STICKER_INFO)
        val stickerId = intent.getStringExtra(PrintService.STICKER_ID)

        if (bitmap != null && stickerInfo != null) {
            presenter.fakePrintSticker(LabelPrintingFaked(stickerInfo, bitmap))
            LoggerFactory.getLogger(Intent::class.java.simpleName)
                .info("Fake printing label: $stickerId finished\nBitmap: $bitmap")
        }
    }

    /**
     * fakedLabel is the label rotated by -90 degrees, so its width equals the original height, and
     * the matrix scales by imageWidth over that height. For example, on a 1080 by 1920 portrait
     * display, imageWidth is 1920 times 0.34, which is 652.8. A 400 by 600 label then scales by
     * 652.8 / 600, about 1.088, and its 600 by 400 rotated copy is drawn at about 652.8 by 435.2.
     */
    private fun showLabelPrintingFakedDialog(label: LabelPrintingFaked): AlertDialog {
        val isLandscape = resources.configuration.orientation == ORIENTATION_LANDSCAPE

        val displaySize = Point()
        requireActivity().windowManager.defaultDisplay.getSize(displaySize)

        // In landscape the width comes from displaySize.x and in portrait from displaySize.y.
        val imageWidth = (if (isLandscape) displaySize.x else displaySize.y) * 0.34f
        val imageTransform = Matrix().apply {

            val scale = imageWidth / label.image.height
            postScale(scale, scale)
            // In landscape the drawing is turned a further -90 degrees about the point (half,
            // half), where half is half the scaled shorter side of the label.
            if (isLandscape) {
                val half = min(label.image.width, label.image.height) * scale / 2
                postRotate(-90f, half, half)
            }
        }

        val fakedLabelTransform = Matrix().apply { postRotate(-90f) }
        val fakedLabel = createBitmap(
            label.image, 0, 0, label.image.width, label.image.height, fakedLabelTransform, true
        )

        val imageView = ImageView(requireContext())
        imageView.setImageBitmap(fakedLabel)
        // With MATRIX scaling, the image's size and placement come only from imageTransform.
        imageView.scaleType = MATRIX
        imageView.imageMatrix = imageTransform
        imageView.minimumHeight = Int.MAX_VALUE

        return AlertDialog.Builder(requireContext())
                .setView(imageView)
                .create().apply {
                    // Tapping the image closes the preview and tells the presenter which label was
                    // dismissed.
                    imageView.setOnClickListener {
                        dismiss()
                        presenter.onLabelPrintingFakedDismiss(label)
                    }
                    show()
                    // The layout is set after show(), and the dialog window then fills the screen
                    // in both directions.
                    window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
                }
    }

    override fun showAppUpdateRequired() {
        appUpdateRequiredView.setVisibility(View.VISIBLE)
    }

    /**
     * Only STATE_ON and STATE_OFF are handled. The intermediate turning states, and a missing
     * extra that defaults to ERROR, match no branch, so the receiver stays registered until a
     * final state arrives.
     */
    private val bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> {
                        onBluetoothEnable()
                    }

                    BluetoothAdapter.STATE_OFF -> {
                        onBluetoothDisable()
                    }
                }
            }
        }
    }

    /**
     * Registered with LocalBroadcastManager, so only in-process broadcasts reach it. A missing or
     * unknown PRINT_SERVICE_MESSAGE is ignored.
     */
    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra(PrintService.PRINT_SERVICE_MESSAGE)) {
                PrintService.DISCONNECTED -> showPrinterNotConnected()
                PrintService.RECONNECTING -> showPrinterReconnecting()
                PrintService.CONNECTING -> showPrinterSearching()
                PrintService.CONNECTED -> showPrinterConnected()
                PrintService.PRINTING -> showPrinterPrinting()
                PrintService.NOT_READY -> showPrinterNotReady()
                PrintService.SHOW_TOAST_INFO -> intent.getStringExtra(PrintService.TEXT_FOR_TOAST)?.let { showToastNotification(it) }
                // The flag stops repeated requests from stacking several enable-Bluetooth prompts.
                PrintService.REQUEST_BLUETOOTH_ON -> if (!isRequestBluetoothDialogShowing) showTurnBluetoothDialog()
                PrintService.REQUEST_WIFI_ON -> showTurnWifiToast()
                PrintService.PRINT_FAKE_STICKER -> fakePrintSticker(intent)
            }
        }
    }

    fun onBluetoothEnable() {
        // bluetoothStateReceiver is registered only when the user accepts the enable-Bluetooth dialog, and is
        // removed on the first final state.
        requireContext().unregisterReceiver(bluetoothStateReceiver)
        isBluetoothReceiverRegistered = false
    }

    /**
     * Both final states are handled the same way: the receiver is removed and the registration
     * flag is cleared.
     */
    fun onBluetoothDisable() {
        requireContext().unregisterReceiver(bluetoothStateReceiver)
        isBluetoothReceiverRegistered = false
    }

    /**
     * Lets onDestroy unregister only while registered, because unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private var isBluetoothReceiverRegistered = false

    private var isRequestBluetoothDialogShowing = false

    /**
     * If Bluetooth is already on, no dialog is shown and neither flag changes.
     */
    private fun showTurnBluetoothDialog() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!bluetoothAdapter.isEnabled) {
            val alertDialogBuilder = AlertDialog.Builder(activity)
            alertDialogBuilder.setCancelable(true)
            alertDialogBuilder.setMessage(R.string.enable_bluetooth)
            alertDialogBuilder.setPositiveButton(
                R.string.ok
            ) { dialogInterface: DialogInterface, _: Int ->
                val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                // The receiver is registered before enable() is called so that the state change
                // started by that call can be caught.
                requireContext().registerReceiver(bluetoothStateReceiver, intentFilter)
                isBluetoothReceiverRegistered = true
                bluetoothAdapter.enable()
                dialogInterface.dismiss()
            }
            alertDialogBuilder.setNegativeButton(
                R.string.no
            ) { dialogInterface: DialogInterface, _: Int ->
                val message = resources.getString(R.string.bluetooth_is_not_enabled)
                showToastNotification(message)
                dialogInterface.dismiss()
            }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
            // The flag is cleared by the dismiss listener, which also runs after either button or
            // a cancel, since a cancelled dialog is dismissed too.
            isRequestBluetoothDialogShowing = true
            alertDialog.setOnDismissListener { isRequestBluetoothDialogShowing = false }
        }
    }

    private fun showTurnWifiToast() {
        val message = resources.getString(R.string.please_enable_wifi)
        showToastNotification(message)
    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles the URI, and the update
     * click handler relies on that to reach its fallback.
     */
    private fun open(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, uri.toUri())
        startActivity(intent)
    }

    override fun onDestroyView() {
        // Matches the registration in onViewCreated, so each view lifetime holds exactly one
        // registration.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(messageReceiver)
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The foreground-service stop is sent when the fragment itself is destroyed, not when its
        // view is.
        printServiceApi.informService(PrintService.ACTION_STOP_FOREGROUND_SERVICE)
        // A Bluetooth state receiver still waiting for ON or OFF goes with the screen.
        if (isBluetoothReceiverRegistered) requireContext().unregisterReceiver(bluetoothStateReceiver)
    }

    companion object {

        private const val FIRST_RUN = "firstRun"
        private const val LABEL_PRINTER_SHARED_PREFS = "LABEL_PRINTER_SHARED_PREFS"
        private const val UPDATE_URI = "market://details?id=com.example.boxprinter"
        private const val UPDATE_FALLBACK_URI =
            "https://play.google.com/store/apps/details?id=com.example.boxprinter"

        /**
         * Takes no arguments, so it puts nothing in the fragment's bundle.
         */
        fun newInstance(): StatusFragment {
            return StatusFragment()
        }
    }
}
