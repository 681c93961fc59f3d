/*
 * Signals failed authorization, optionally wrapping the underlying cause.
 */
package ru.velrevik.boxprinter.domain.auth

class UnauthorizedException(cause: Throwable? = null) : Exception(cause)
