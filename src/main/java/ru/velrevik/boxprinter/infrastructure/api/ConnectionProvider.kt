/*
 * Keeps the server environment and auth token in SharedPreferences and builds SignalR hub
 * connections and OkHttp request builders from them. Both values are re-read from prefs on every
 * access, so changes made by setEnvironment or revokeToken apply to connections and requests
 * created afterwards. Each hub connection and request carries the token and app version as
 * headers.
 */
package ru.velrevik.boxprinter.infrastructure.api

import android.content.SharedPreferences
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import okhttp3.ConnectionPool
import okhttp3.Request
import ru.velrevik.boxprinter.infrastructure.getAppVersion

class ConnectionProvider(private val prefs: SharedPreferences) {

    private val signalrConnectionPool = ConnectionPool()

    /**
     * commit() writes synchronously, so the new value is saved before the setter returns.
     */
    private var token: String
        get() = prefs.getString(TOKEN_KEY, "")!!
        set(value) {
            prefs.edit().putString(TOKEN_KEY, value).commit()
        }

    var environment: LabelPrinterEnvironment
        get() = prefs.getString(ENVIRONMENT_KEY, "")!!.let {
            try {
                LabelPrinterEnvironment.parseString(it)
            } catch (ex: Throwable) {
                LabelPrinterEnvironment.PROD_PIZZA
            }
        }
        set(value) {
            prefs.edit().putString(ENVIRONMENT_KEY, value.toString()).commit()
        }

    fun setEnvironment(address: String, port: Int?, token: String) {
        // No port or port 443 means HTTPS, any other port means plain HTTP
        environment = if (port == null || port == 443) LabelPrinterEnvironment(address, 443, true)
        else LabelPrinterEnvironment(address, port, false)
        this.token = token
    }

    /**
     * Becomes false after revokeToken, because that stores an empty string.
     */
    fun hasToken(): Boolean = token.isNotEmpty()

    fun revokeToken() {
        token = ""
    }

    private val httpBaseUrl: String
        get() {
            val e = environment
            return (if (e.useSsl) "https" else "http") + "://${e.address}:${e.port}"
        }

    fun createHubConnection(): HubConnection {
        // The token is read once, when the connection is built, so later token changes do not
        // affect it.
        return HubConnectionBuilder.create("$httpBaseUrl/print")
            .withHeader("AuthToken", token)
            .withHeader("AppVersion", getAppVersion())
            .setHttpClientBuilderCallback {
                // All hub connections from this provider share one connection pool.
                it.connectionPool(signalrConnectionPool)
            }
            .build()
    }

    fun createHttpRequest(relativeUrl: String): Request.Builder {
        return Request.Builder()
            .url("$httpBaseUrl$relativeUrl")
            .header("AuthToken", token)
            .header("AppVersion", getAppVersion())
    }

    companion object {
        private const val ENVIRONMENT_KEY = "environment"
        private const val TOKEN_KEY = "authtoken"
    }
}
