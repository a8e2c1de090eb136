package fi.selbenix.common.networking

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * A provider for various network states.
 */
class NetworkStateProvider(private val context: Context, private var monitorConnectionState: Boolean = false) {
    /**
     * True if connection state tracking is enabled.
     */
    var isMonitoringEnabled = false
        set(value) {
            // Skipping unchanged values keeps the receiver from being registered twice or
            // unregistered when it was never registered.
            if (value == field) return
            field = value

            if (value) {
                Log.debug { "Monitoring internet connection state" }
                context.registerReceiver(
                    connectivityBroadcastReceiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
            } else {
                Log.debug { "Stopping monitoring of internet connection state" }
                context.unregisterReceiver(connectivityBroadcastReceiver)
            }
        }

    /**
     * Listens to changes in connectivity
     */
    private val connectionListenerSubject = PublishSubject.create<Boolean>()

    /**
     * Broadcast receiver
     */
    private val connectivityBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            // A broadcast without an intent is ignored and leaves the state unchanged.
            intent?.also { updateListener(it) }
        }
    }

    /**
     * Must be initialised before the init block turns monitoring on, since a broadcast can call
     * updateListener, which reads this flag.
     */
    private var isConnected = isInternetConnectionAvailable()

    /**
     * Runs after the receiver and subject exist; the setter registers the receiver with the
     * context.
     */
    init {
        isMonitoringEnabled = monitorConnectionState
    }

    /**
     * Updates listener state
     */
    private fun updateListener(intent: Intent) {
        val extras = intent.extras
        // Loss is emitted on every no-connectivity broadcast, even if already disconnected, while
        // regain is emitted only on a change from disconnected.
        if (extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == true) {
            Log.debug { "Internet connection lost" }
            isConnected = false
            connectionListenerSubject.onNext(false)
        } else {
            if (!isConnected) {
                Log.debug { "Regained internet connection" }
                isConnected = true
                connectionListenerSubject.onNext(true)
            }
        }
    }

    /**
     * Checks if specifically wifi is available
     */
    fun isWifiAvailable(): Boolean {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).also { wifiManager ->
            return wifiManager.isWifiEnabled && wifiManager.connectionInfo.networkId != -1
        }
    }

    companion object {
        /**
         * Checks whether any of the network connections, such as cellular or wifi, is connected or
         * connecting to the internet. Note that being not connected does not imply that the internet
         * is not available. The connection might be in a grey state between available-not available
         * states and the successful connection has just not been tested yet. If an exception occurs,
         * the returned value will be `true`.
         *
         * @param context A context to be used in checking network state
         * @return True if any of the network interfaces are connected or connecting.
         */
        @SuppressLint("MissingPermission")
        fun isInternetConnectionAvailable(context: Context): Boolean {
            try {
                context.getSystemService(Context.CONNECTIVITY_SERVICE).let { connectivityService ->
                    (connectivityService as ConnectivityManager).activeNetworkInfo.also { networkInfo ->
                        return networkInfo?.isConnectedOrConnecting ?: false
                    }
                }
            } catch (e: Throwable) {
                Log.warn(e)
                // Failing open: an error while checking reports a connection so callers do not
                // block network work on a failed check.
                return true
            }
        }
    }

    /**
     * @return @see [isInternetConnectionAvailable].
     */
    @SuppressLint("MissingPermission")
    fun isInternetConnectionAvailable(): Boolean {
        return isInternetConnectionAvailable(context)
    }

    /**
     * @return Returns a [Observable] that will return true if there is an internet connection and
     * false if there is not. Also, gives information when it reconnects or disconnects, also
     * when a change happens it will give the same value if value is not changed.
     */
    fun getConnectionListener(): Observable<Boolean> {
        // A PublishSubject replays nothing, so subscribers see only changes broadcast after they
        // subscribe, not the current state.
        return connectionListenerSubject
    }
}
