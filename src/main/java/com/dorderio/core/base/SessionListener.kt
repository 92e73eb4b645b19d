/*
 * Detects the app entering the foreground and the background from activity lifecycle callbacks,
 * reporting through Config.activityListener. It keeps shared createdCount and startedCount
 * counters. Background is reported only if no activity has started again 3 seconds after the last
 * one stopped. A restart within those 3 seconds continues the same session silently.
 */
package com.dorderio.core.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import helpers.createdCount
import helpers.registerActivity
import helpers.startedCount
import helpers.touchSession
import logging.logDebug
import com.dorderio.app.utilities.networkStatus

class SessionListener : Application.ActivityLifecycleCallbacks {
    /**
     * Time at which startedCount last fell to 0.
     */
    private var lastBackgroundTime = 0L

    /** Stays `false` for as long as a foreground session is running. */
    private var inForeground = true

    override fun onActivityPaused(activity: Activity) {
        activity.applicationContext?.touchSession()
    }

    override fun onActivityResumed(activity: Activity) {
        activity.touchSession()
    }

    override fun onActivityStarted(activity: Activity) {
        activity.touchSession()

        // A second or later started activity counts as an open within the running session, not as
        // a new foreground.
        if (++startedCount > 1) {
            inForeground = false

            Config.activityListener?.onActivityOpened(activity.javaClass.name, activity)
        } else if (inForeground || lastBackgroundTime + 3_000L < System.currentTimeMillis()) {
            inForeground = false

            logDebug("APP IN FOREGROUND, network status ${activity.networkStatus}")

            Config.activityListener?.onAppForeground(activity, true)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        createdCount--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activity.registerActivity()

        createdCount++
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) {
            // The delayed check waits the same 3000 ms that the foreground test above uses.
            lastBackgroundTime = System.currentTimeMillis()

            runDelayed(3_000L) {
                // Rechecked because an activity may have started during the delay.
                if (startedCount == 0) {
                    // The flag ensures background is reported only once for each foreground
                    // session.
                    if (!inForeground) {
                        inForeground = true

                        logDebug("APP IN BACKGROUND, network status ${activity.networkStatus}")

                        Config.activityListener?.onAppBackground(activity, activity, true)
                    }
                }
            }
        }
    }
}
