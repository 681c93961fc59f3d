/*
 * Edits printer settings (printer IP, belt length and height, and the chosen printer model) and
 * keeps them in one private preferences file. Fields are filled from the stored values when the
 * screen opens. The printer name is picked from a single-choice dialog and is only shown in a
 * label until Apply is tapped. On Apply, each setting is compared with its stored value; changed
 * ones are saved, and the matching action is sent through PrintServiceApi before the screen
 * closes.
 */
package com.velrevik.printer.core.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrevik.printer.core.PrintService
import com.velrevik.printer.core.PrintServiceApi
import com.velrevik.printer.core.R
import com.velrevik.printer.core.settings.PrinterType.GPrint
import com.velrevik.printer.core.utils.hideSoftKeyboard
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : AppCompatActivity() {

    // Every read and write below goes through this one file, under the keys in the companion
    // object.
    private val sharedPreferences by lazy {
        getSharedPreferences(
            PRINTER_SERVICE_SHARED_PREFS,
            Context.MODE_PRIVATE
        )
    }
    private val printServiceApi by lazy { PrintServiceApi(this) }
    // The dialog lists printers in this order, so the index chosen there maps straight back into
    // this list.
    private val printers: List<PrinterType> by lazy { createPrinters() }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initUI()
        setUI()
        // This runs after setUI, so on a first launch its GPrint name replaces whatever label
        // setUI put there.
        firstInitSharedPrefsFields()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun initUI() {
        setContentView(R.layout.activity_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.settings_activity_tittle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val mainLayout = findViewById<ConstraintLayout>(R.id.settingsActivityContainer)
        setKeyBoard(mainLayout)
    }

    private fun setUI() {
        etPrinterIp.setText(sharedPreferences.getString(PRINTER_IP, ""), TextView.BufferType.EDITABLE)
        etBeltLength.setText(
            sharedPreferences.getInt(BELT_LENGTH, DEFAULT_BELT_LENGTH).toString(),
            TextView.BufferType.EDITABLE
        )
        etBeltHeight.setText(
            sharedPreferences.getInt(BELT_HEIGHT, DEFAULT_BELT_HEIGHT).toString(),
            TextView.BufferType.EDITABLE
        )
        tvPrinterName.text = sharedPreferences.getString(CHOSEN_PRINTER, GPrint.printerName)

        btnChangePrinter.setOnClickListener { openChangePrinterDialog() }

        btnApply.setOnClickListener { onButtonApplyClicked() }
    }

    private fun setKeyBoard(view: View) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            // Returning false leaves the touch unconsumed, so the view still handles it after the
            // keyboard is hidden.
            view.setOnTouchListener { _, _ ->
                hideSoftKeyboard()
                false
            }
        }
    }

    private fun onButtonApplyClicked() {
        // Each check saves its own changed value before the action goes out, and all three run, so
        // one tap can send up to three actions.
        if (needToUpdatePrinterIp()) printServiceApi.informService(PrintService.ACTION_UPDATE_PRINTER_IP)
        if (needToUpdateServiceBeltSize()) printServiceApi.informService(PrintService.ACTION_UPDATE_BELT_SIZE)
        if (needToUpdatePrinter()) printServiceApi.informService(PrintService.ACTION_CHANGE_DRIVER)
        onBackPressed()
    }

    private fun openChangePrinterDialog() {
        val printersNames: List<String> = printers.map { printer -> printer.printerName }

        // indexOf gives -1 if the stored name is not in the list, and the dialog then opens with
        // no item checked.
        val chosenPrinterIndex = printersNames
            .indexOf(
                sharedPreferences.getString(
                    CHOSEN_PRINTER,
                    GPrint.printerName
                )
            )

        AlertDialog.Builder(this)
            .setTitle(R.string.change_printer_dialog_tittle)
            .setSingleChoiceItems(
                printersNames.toTypedArray(),
                chosenPrinterIndex
            ) { dialogInterface, index ->
                onPrinterChoose(dialogInterface, index)
            }
            .show()
    }

    private fun onPrinterChoose(dialogInterface: DialogInterface, index: Int) {
        // The label holds the pending choice; it is written to preferences only by
        // needToUpdatePrinter on Apply.
        tvPrinterName.text = printers[index].printerName
        dialogInterface.dismiss()
    }

    private fun needToUpdatePrinter(): Boolean {
        // The label changes only through the dialog, so this is true only when a different printer
        // was picked since the last Apply.
        val needToChangeDriver = sharedPreferences.getString(CHOSEN_PRINTER, GPrint.printerName) != tvPrinterName.text
        if (needToChangeDriver) {
            sharedPreferences
                .edit()
                .putString(CHOSEN_PRINTER, tvPrinterName.text.toString())
                .apply()
        }

        return needToChangeDriver
    }

    private fun needToUpdateServiceBeltSize(): Boolean {
        // An empty or non-numeric field is null and keeps the stored value.
        val newHeight = etBeltHeight.text.toString().toIntOrNull()
        val oldHeight = sharedPreferences.getInt(BELT_HEIGHT, DEFAULT_BELT_HEIGHT)
        val newLength = etBeltLength.text.toString().toIntOrNull()
        val oldLength = sharedPreferences.getInt(BELT_LENGTH, DEFAULT_BELT_LENGTH)

        var needToUpdateBeltSize = false

        // Height and length are checked separately, so one true result is enough. Example: with
        // stored 40 and a field of 45, 45 is saved and the result is true.
        if (newHeight != null && oldHeight != newHeight) {
            updateSharedPrefsHeight(newHeight)
            needToUpdateBeltSize = true
        }
        if (newLength != null && oldLength != newLength) {
            updateSharedPrefsLength(newLength)
            needToUpdateBeltSize = true
        }

        return needToUpdateBeltSize
    }

    private fun needToUpdatePrinterIp(): Boolean {
        val newIp = etPrinterIp.text.toString()
        val oldIp = sharedPreferences.getString(PRINTER_IP, "")
        // The raw text is saved with no format check, so a cleared field stores an empty IP.
        // Example: stored "" and a field of "" give false and no write.
        val needToUpdateIp = oldIp != newIp
        if (needToUpdateIp) updateSharedPrefsPrinterIp(newIp)
        return needToUpdateIp
    }

    private fun updateSharedPrefsHeight(newHeight: Int) {
        sharedPreferences.edit().putInt(BELT_HEIGHT, newHeight).apply()
    }

    private fun updateSharedPrefsLength(newLength: Int) {
        sharedPreferences.edit().putInt(BELT_LENGTH, newLength).apply()
    }

    private fun updateSharedPrefsPrinterIp(newIp: String) {
        sharedPreferences.edit().putString(PRINTER_IP, newIp).apply()
    }

    private fun firstInitSharedPrefsFields() {
        // A zero count marks the first run. Storing the list size here means later launches skip
        // this block.
        val countOfPrintersSaved = sharedPreferences.getInt(COUNT_OF_PRINTERS, 0)

        if (countOfPrintersSaved == 0) {
            sharedPreferences
                .edit()
                .putInt(COUNT_OF_PRINTERS, printers.size)
                .apply()

            tvPrinterName.text = GPrint.printerName
        }
    }

    companion object {
        const val PRINTER_SERVICE_SHARED_PREFS = "PRINTER_SERVICE_SHARED_PREFS"
        /**
         * Length is saved under the key text "BELT_WIDTH", so stored data must be read through
         * this constant and not by the name.
         */
        const val BELT_LENGTH = "BELT_WIDTH"
        const val BELT_HEIGHT = "BELT_HEIGHT"
        const val CHOSEN_PRINTER = "CHOSEN_PRINTER"
        private const val COUNT_OF_PRINTERS = "COUNT_OF_PRINTERS"
        const val PRINTER_IP = "PRINTER_IP"

        /**
         * These are used when no value has been saved yet, both for filling the fields and for the
         * comparisons on Apply.
         */
        const val DEFAULT_BELT_LENGTH = 110
        const val DEFAULT_BELT_HEIGHT = 40

    }
}
