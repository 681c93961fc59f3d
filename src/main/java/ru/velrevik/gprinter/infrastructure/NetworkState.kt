/*
 * The two connectivity values that are sent as event data.
 */
package ru.velrevik.gprinter.infrastructure

enum class NetworkState {
    CONNECTED,
    DISCONNECTED
}
