package me.didit.sdk.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/// Watches the default network and reports losses and regains to [monitor].
///
/// Returns a teardown that unregisters the callback. Both registering and the
/// teardown are no-ops if [ConnectivityManager] is unavailable or registration
/// failed.
internal fun watchNetwork(context: Context, monitor: ConnectivityMonitor): () -> Unit {
    // Null when the service is unavailable; registration is then skipped.
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) { monitor.networkLost() }
        override fun onAvailable(network: Network) { monitor.networkAvailable() }
        // Capability changes count as available too, so networkAvailable() can fire many times for
        // one network.
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            monitor.networkAvailable()
        }
    }
    var registered = false
    // Any registration exception is swallowed and leaves registered false.
    runCatching {
        if (cm != null) {
            // registerDefaultNetworkCallback needs API 24; a failure leaves it unregistered.
            cm.registerDefaultNetworkCallback(cb)
            registered = true
        }
    }
    // Unregister errors are swallowed, so calling the teardown twice does not throw.
    return { if (registered) runCatching { cm?.unregisterNetworkCallback(cb) } }
}
