/*
 * Stand-in for Android's part in joining the device's Wi-Fi, which Robolectric does not do: each
 * network the app has requested is answered as joined (onAvailable) or as not found (onUnavailable,
 * after which the system drops the request).
 */
package stubs

import android.content.Context
import android.net.ConnectivityManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

fun answerWifiRequests(context: Context, available: Boolean) {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    for (callback in shadowOf(connectivityManager).networkCallbacks.toList()) {
        if (available) {
            callback.onAvailable(ShadowNetwork.newInstance(1))
        } else {
            connectivityManager.unregisterNetworkCallback(callback)
            callback.onUnavailable()
        }
    }
}
