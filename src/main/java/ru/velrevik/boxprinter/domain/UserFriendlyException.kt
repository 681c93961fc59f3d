/*
 * Wraps a lower-level failure in an English message shown to users, keeping the cause.
 */
package ru.velrevik.boxprinter.domain

class UserFriendlyException(
    message: String,
    cause: Throwable
) : Exception(message, cause) {

    /**
     * Factories for connection failures and outdated Android devices.
     */
    companion object {
        fun checkInternetConnection(cause: Throwable) =
            UserFriendlyException("Could not connect to KitchenHub. Please check your Internet connection.", cause)
        fun androidIsOutdated(cause: Throwable) =
            UserFriendlyException("Your Android is outdated and insecure. Please update it or use another device.", cause)
    }
}
