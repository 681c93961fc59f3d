/*
 * Glue between OkHttp and Gson. postJson turns a body into a JSON POST request.
 * executeUserFriendly runs a call synchronously and maps failures to domain exceptions through
 * makeHttpErrorUserFriendly. bodyAsJson parses a 200 response into a reified type.
 */
package ru.velrevik.boxprinter.infrastructure

import com.google.gson.Gson

import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException

import okhttp3.Call
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import ru.velrevik.boxprinter.domain.UserFriendlyException
import ru.velrevik.boxprinter.domain.auth.UnauthorizedException

fun Request.Builder.postJson(body: Any?): Request.Builder {
    val bodyJson = Gson().toJson(body)
    // Gson writes "null" both for a null body and for objects it leaves out. Only the second case
    // throws; a null body is sent as the text "null".
    if (bodyJson == "null" && body != null) {
        throw Exception("JSON serialization failed. " +
                "Maybe you tried to serialize an anonymous or inner class")
    }
    return post(RequestBody.create(MediaType.get("application/json"), bodyJson))
}

fun Call.executeUserFriendly(): Response {
    // Every Throwable is caught and passed through the mapper. Errors it does not recognise are
    // rethrown unchanged.
    try {
        return execute()
    } catch (throwable: Throwable) {
        throw makeHttpErrorUserFriendly(throwable)
    }
}

fun makeHttpErrorUserFriendly(error: Throwable): Throwable {
    // Checks run in order: DNS-style failures first, then certificate errors, then a 401 from
    // negotiate found by its message prefix.
    return if (error is UnknownHostException ||
        error.message?.contains("EAI_NODATA") == true ||
        error.message?.contains("Unable to resolve host") == true
    ) {
        UserFriendlyException.checkInternetConnection(error)
    } else if (error is CertificateException ||
        error is CertPathValidatorException) {
        UserFriendlyException.androidIsOutdated(error)
    } else if (error.message?.startsWith("Unexpected status code returned from negotiate: 401 ") == true) {
        UnauthorizedException(error)
    } else {
        error
    }
}

inline fun <reified T> Response.bodyAsJson(): T {
    // Any status other than 200 throws, including other 2xx codes such as 204.
    if (code() != 200) {
        throw Exception("Unexpected response: ${code()} ${message()}")
    }
    // reified T supplies T::class.java, so the type arguments of a generic T are lost when
    // parsing. The body is read in full as a string.
    return Gson().fromJson(body()!!.string(), T::class.java)
}
