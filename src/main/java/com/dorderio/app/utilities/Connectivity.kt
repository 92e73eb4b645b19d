@file:JvmName("ConnectivityKt")

package com.dorderio.app.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import resources.appContext

/*
 * The state of the device's network, read from the ConnectivityManager each time it is asked (it
 * changes at any moment). Where a context is optional, null stands for the app's own.
 */

/** Below this many kbit/s a connection counts as slow (EDGE and GPRS speeds). */
private const val SLOW_KBPS = 250

/** The connectivity manager of [context] (of the app when it is null). */
fun connectivityManager(context: Context? = null): ConnectivityManager =
    (context ?: appContext).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/** The capabilities of the network the device uses now: null when there is none, and before Android 6. */
fun activeNetworkCapabilities(context: Context?): NetworkCapabilities? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        connectivityManager(context).run { activeNetwork?.let { getNetworkCapabilities(it) } }
    else
        null

/** The network the device uses now, as the framework describes it (type, subtype, state); null when there is none. */
@Suppress("DEPRECATION")
fun getActiveNetworkInfo(context: Context?): NetworkInfo? = connectivityManager(context).activeNetworkInfo

/** Whether the device has a connection to the internet now. */
fun isOnline(context: Context?): Boolean {
    @Suppress("DEPRECATION")
    return activeNetworkCapabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true ||
            getActiveNetworkInfo(context)?.isConnected == true
}

/** Whether this device has a connection to the internet now. */
val Context.isOnline: Boolean
    @JvmName("isOnlineValue") get() = isOnline(this)

/** Whether this device has a connection to the internet now. */
@JvmName("isOnlineNow")
fun Context.isOnline(): Boolean = isOnline(this)

/** Whether the device has a connection to the internet now. */
val isOnline: Boolean
    get() = isOnline(appContext)

/** Whether the device is connected through Wi-Fi (or a cable), so that large transfers cost the user nothing. */
fun isOnWifi(context: Context?): Boolean {
    val capabilities = activeNetworkCapabilities(context)

    if (capabilities != null)
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

    @Suppress("DEPRECATION")
    return getActiveNetworkInfo(context)?.takeIf { it.isConnected }?.type.let {
        it == ConnectivityManager.TYPE_WIFI || it == ConnectivityManager.TYPE_ETHERNET
    }
}

/**
 * Whether the connection is slow: a bandwidth the network reports below [SLOW_KBPS] (upstream
 * for an [upload], else downstream), or a 2G mobile network (GPRS, EDGE, CDMA 1x, iDEN) where no
 * bandwidth is reported.
 */
fun isSlowConnection(context: Context?, upload: Boolean = false): Boolean {
    val kbps = activeNetworkCapabilities(context)?.let {
        if (upload) it.linkUpstreamBandwidthKbps else it.linkDownstreamBandwidthKbps
    } ?: 0

    if (kbps > 0)
        return kbps < SLOW_KBPS

    @Suppress("DEPRECATION")
    val info = getActiveNetworkInfo(context)?.takeIf { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE }

    @Suppress("DEPRECATION")
    return when (info?.subtype) {
        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> true
        else -> false
    }
}

/**
 * The kind of network the device uses now, for logs and support requests: "WIFI", "ETHERNET",
 * "VPN", "BLUETOOTH" or "MOBILE" followed by the mobile subtype (e.g. "MOBILE LTE"); "NONE"
 * without a network.
 */
fun networkTypeOf(context: Context?): String {
    @Suppress("DEPRECATION")
    val info = getActiveNetworkInfo(context)
    val capabilities = activeNetworkCapabilities(context)

    @Suppress("DEPRECATION")
    return when {
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WIFI"
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ETHERNET"
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true -> "BLUETOOTH"
        info == null && capabilities == null -> "NONE"
        info?.type == ConnectivityManager.TYPE_MOBILE || capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ->
            listOfNotNull("MOBILE", info?.subtypeName?.takeIf { it.isNotBlank() }?.uppercase()).joinToString(" ")
        else -> info?.typeName?.uppercase() ?: "UNKNOWN"
    }
}

/** The kind of network the device uses now; see [networkTypeOf]. */
val networkType: String
    get() = networkTypeOf(appContext)

/**
 * The network state in one line, for logs and for telling whether it changed: the [networkTypeOf]
 * followed by "(online)" or "(offline)", and "(SLOW!)" on a slow connection ([isSlowConnection]),
 * e.g. "MOBILE EDGE (online) (SLOW!)".
 */
fun getNetworkStatus(context: Context?): String = buildString {
    append(networkTypeOf(context))
    append(if (isOnline(context)) " (online)" else " (offline)")
    if (isSlowConnection(context)) append(" (SLOW!)")
}

/** The network state of this device in one line; see [getNetworkStatus]. */
val Context.networkStatus: String
    @JvmName("networkStatusOf") get() = getNetworkStatus(this)

/**
 * Checks the connection before something that needs it: offline, this tells the user to check
 * their connection (a toast) and returns true, so that the caller stops; online it returns false
 * and shows nothing.
 */
fun checkOnline(context: Context?): Boolean {
    if (isOnline(context))
        return false

    val toastContext = context ?: appContext
    val show = { Toast.makeText(toastContext, R.string.please_check_your_connection, Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post(show)

    return true
}

/** Checks the connection before something that needs it; see [checkOnline]. True when offline. */
@JvmName("checkOnlineFrom")
fun Context.checkOnline(): Boolean = checkOnline(this)

/** Checks the connection before something that needs it; see [checkOnline]. True when offline. */
fun Context.noConnection(): Boolean = checkOnline(this)

/** Hands [callback] whether the device has a connection to the internet now. */
fun Context.checkConnection(callback: (isOnline: Boolean) -> Unit) = callback(isOnline(this))

/**
 * Tells the user that loading this screen's content failed: to check their connection when the
 * device is offline, else that an error occurred and to try again. Nothing is shown once the
 * fragment has left its activity.
 */
fun Fragment.eventError() {
    val context = context ?: return
    val message = if (isOnline(context)) R.string.unfortunately_an_error_has_occurred_please_try_again_etc else R.string.please_check_your_connection

    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
