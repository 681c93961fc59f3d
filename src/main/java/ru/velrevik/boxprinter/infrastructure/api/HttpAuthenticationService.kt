package ru.velrevik.boxprinter.infrastructure.api

import java.io.IOException
import okhttp3.OkHttpClient
import ru.velrevik.boxprinter.domain.auth.AuthenticationService
import ru.velrevik.boxprinter.infrastructure.postJson

class HttpAuthenticationService(private val connectionProvider: ConnectionProvider): AuthenticationService {

    private val client = OkHttpClient()

    @Throws(IOException::class)
    override fun logoutDevice() {
        val httpRequest = connectionProvider.createHttpRequest("/auth/devices/logout")
            .postJson(Unit)
            .build()

        // An IOException reaches the caller unchanged, as declared.
        val response = client.newCall(httpRequest).execute()

        // The body is not read, so the response is closed at once; its code and message stay.
        response.close()
        // Any status other than 200 throws a plain Exception, not an IOException.
        when (response.code()) {
            200 -> return
            else -> throw Exception("Unexpected response: ${response.code()} ${response.message()}")
        }
    }
}
