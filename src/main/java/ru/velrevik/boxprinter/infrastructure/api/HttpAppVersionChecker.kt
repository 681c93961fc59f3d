/*
 * Asks the server, through the request built by postJson, whether this app version must be
 * updated.
 */
package ru.velrevik.boxprinter.infrastructure.api

import com.google.gson.Gson
import okhttp3.OkHttpClient
import ru.velrevik.boxprinter.infrastructure.postJson

class HttpAppVersionChecker(private val connectionProvider: ConnectionProvider) {

    private val client = OkHttpClient()

    fun isUpdateRequired(): Boolean {
        val httpRequest = connectionProvider.createHttpRequest("/mobileApp/check")
            .postJson(Unit)
            .build()

        // Any failure, whether a network error, a non-200 code or an unparseable body, yields
        // false, so an unreachable server never demands an update.
        return try {
            client.newCall(httpRequest).execute().use { response ->
                when (response.code()) {
                    200 -> Gson()
                        .fromJson(response.body()!!.string(), CheckResponse::class.java)
                        .updateRequired
                    else -> throw Exception("Unexpected response: ${response.code()} ${response.message()}")
                }
            }
        } catch (ex: Throwable) {
            false
        }
    }

    companion object {
        /**
         * The shape of the 200 response body read by Gson.
         */
        data class CheckResponse(val updateRequired: Boolean)
    }
}
