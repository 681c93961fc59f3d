/*
 * Returns the app version as a fixed string literal.
 */
package ru.velrevik.boxprinter.infrastructure

fun getAppVersion(): String {
    return "GP-41-20211221"
}
