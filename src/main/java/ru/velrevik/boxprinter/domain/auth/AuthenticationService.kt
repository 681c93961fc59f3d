/*
 * Declares device logout, a call that may throw IOException.
 */
package ru.velrevik.boxprinter.domain.auth

import java.io.IOException

interface AuthenticationService {

    @Throws(IOException::class)
    fun logoutDevice()
}
