/*
 * Declares one call that returns the app instance id as a string.
 */
package ru.velrevik.boxprinter.infrastructure

interface AppInstanceIdProvider {
    fun get(): String
}
