/*
 * Describes a server endpoint and converts it to and from Gson JSON, the form that
 * ConnectionProvider stores.
 */
package ru.velrevik.boxprinter.infrastructure.api

import com.google.gson.Gson

data class LabelPrinterEnvironment(val address: String, val port: Int, val useSsl: Boolean) {

    override fun toString(): String = Gson().toJson(this)

    companion object {
        val PROD_PIZZA = https("labelprinter.example")

        val STAGE = https("labelprinter.stage.example")

        fun parseString(json: String): LabelPrinterEnvironment =
            Gson().fromJson(json, LabelPrinterEnvironment::class.java)!!

        private fun https(address: String) = LabelPrinterEnvironment(address, 443, true)
    }
}
