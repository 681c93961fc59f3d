/*
 * Immutable value pairing the app version with an app instance identifier.
 */
package ru.velrevik.boxprinter.application.status

data class AppInfo(val version: String, val appInstanceId: String)
