/*
 * Tracks which networks are connected while the design editor is open, and shows a snackbar when
 * the last one drops or when one comes back. The constructor seeds the set from networks that are
 * both connected and validated. After that, onAvailable and onLost add and remove entries under a
 * lock on this object. A loss records its time, so a network that arrives within 100 ms dismisses
 * the warning instead of announcing a restore. A real restore offers a refresh that rebuilds the
 * web view unless a share is in progress.
 */
package com.dorderio.app.activity.main

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.webkit.WebView
import resources.color as getColor
import com.dorderio.flyers.R
import com.google.android.material.snackbar.Snackbar
import logging.logDebug as logD
import logging.logInfo as logI
import f0.FragmentUtils
import java.lang.ref.WeakReference

class EditorNetworkCallback(private val activity: DesignEditorActivity) : ConnectivityManager.NetworkCallback() {
    /**
     * Keyed by Network.toString() so that callbacks for the same network match; an empty set means
     * the editor is offline.
     */
    private val connectedNetworks = mutableSetOf<String>()
    /**
     * Time of the last loss in milliseconds, 0 until a loss occurs.
     */
    private var lostConnectionTime = 0L

    init {
        val cm = FragmentUtils.getConnectivityManager(activity)
        val networks = cm.allNetworks
        val connectedNetworks = ArrayList<Network>()

        for (n in networks) {
            @Suppress("DEPRECATION")
            val ni = cm.getNetworkInfo(n)

            // A network counts only if the legacy info reports it connected and its capabilities
            // include VALIDATED.
            @Suppress("DEPRECATION")
            val isNetworkConnected = ni != null && ni.isConnected &&
                    cm.getNetworkCapabilities(n)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

            if (isNetworkConnected)
                connectedNetworks += n
        }

        for (n in connectedNetworks)
            this.connectedNetworks += n.toString()

        if (this.connectedNetworks.isNotEmpty())
            logD("Connected networks ${this.connectedNetworks.joinToString()}")
        else
            showConnectionLost()
    }

    fun showConnectionLost() {
        logI("User completely lost connection in editor")
        lostConnectionTime = System.currentTimeMillis()

        activity.showSnackbarResDefaults(
            messageRes = R.string.you_have_lost_your_internet_connection,
            duration = Snackbar.LENGTH_INDEFINITE,
            backgroundColor = getColor(activity, R.color.error),
            actionTextRes = android.R.string.ok
        )
    }

    override fun onAvailable(network: Network) {
        synchronized(this) {
            logD("Connection to network $network restored")

            val wasIdle = connectedNetworks.isEmpty()

            connectedNetworks += network.toString()

            // Example: a loss stamped at 1000 ms and this callback at 1060 ms give 60 < 100, so
            // the warning is dismissed. If the callback comes at 1200 ms, the restore snackbar
            // shows instead.
            if (System.currentTimeMillis() - lostConnectionTime < 100 && wasIdle && connectedNetworks.isNotEmpty()) {
                logD("User hasn't really lost connection in editor, ignore the above lost connection warning")
                activity.snackbar?.get()?.dismiss()
            } else if (wasIdle && connectedNetworks.isNotEmpty()) {
                logI("User restored connection in editor")

                val isShareInProgress = activity.isShareInProgress
                val snackbar = activity.showSnackbarRes(
                    messageRes = R.string.connection_restored,
                    duration = if (isShareInProgress) Snackbar.LENGTH_LONG else Snackbar.LENGTH_INDEFINITE,
                    backgroundColor = getColor(activity, R.color.green),
                    actionTextRes = if (isShareInProgress) null else R.string.refresh
                ) {
                    // Checked again at tap time because a share may have started after the
                    // snackbar appeared.
                    if (!activity.isShareInProgress) {
                        activity.destroyWebView()
                        activity.findViewById<WebView>(R.id.webView)?.resumeTimers()
                        // Reloads from the project when projectId is set, and otherwise from the
                        // intent's argUrlString URL.
                        activity.loadDesignUrl(if (activity.projectId != null) null else activity.intent.getStringExtra("argUrlString"))
                    }
                }

                if (!isShareInProgress && snackbar != null) {
                    snackbar.addCallback(object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            activity.connectionRestoredSnackbar = null
                            transientBottomBar?.removeCallback(this)
                        }
                    })

                    activity.connectionRestoredSnackbar = WeakReference(snackbar)
                }
            }

            logD("Connected networks ${connectedNetworks.joinToString()}")
        }
    }

    override fun onLost(network: Network) {
        synchronized(this) {
            logD("Connection to network $network lost")
            // remove returns false for an unknown network, so a repeated or untracked loss never
            // shows the warning again.
            if (connectedNetworks.remove(network.toString()) && connectedNetworks.isEmpty())
                showConnectionLost()

            if (connectedNetworks.isNotEmpty())
                logD("Connected networks ${connectedNetworks.joinToString()}")
        }
    }
}
