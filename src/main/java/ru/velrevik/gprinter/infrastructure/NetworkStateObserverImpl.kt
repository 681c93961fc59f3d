/*
 * Turns Android connectivity changes into CONNECTED or DISCONNECTED events on the shared bus.
 * startObserving publishes the current state once and then registers a callback. That callback's
 * available, lost and capability hooks all recompute the state from every network the system
 * knows, so each event reflects the whole device rather than the one network that changed.
 */
package ru.velrevik.gprinter.infrastructure

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkStateObserverImpl(
    context: Context,
    private val bus: EventBus
) : NetworkStateObserver {

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Several transport types in one request match a network that has any of them, so the callback
     * fires for Wi-Fi, cellular or Ethernet networks with internet capability.
     */
    private val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .build()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            sendNetworkState()
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            sendNetworkState()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            sendNetworkState()
        }
    }

    override fun startObserving() {
        // Publishing before registering gives subscribers a state even when no network matches and
        // the callback never fires.
        sendNetworkState()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun stopObserving() {
        // Removes the same callback instance that startObserving registered, so this call pairs
        // with an earlier startObserving.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    private fun sendNetworkState() {
        val isOnline = connectivityManager
            .allNetworks
            .mapNotNull { connectivityManager.getNetworkCapabilities(it) }
            .any {
                // One passing network is enough to mark the device online, and a Wi-Fi transport
                // alone passes even without the internet capability.
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                        it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }

        bus.sendEvent(
            NetworkStateChangedEvent,
            if (isOnline) NetworkState.CONNECTED else NetworkState.DISCONNECTED
        )
    }
}
