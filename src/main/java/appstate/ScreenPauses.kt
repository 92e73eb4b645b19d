package appstate

import android.app.Activity
import android.app.Application
import android.os.Bundle

/*
 * Whether something of another app (the store's in-app review) came over the app's screens: the
 * in-app review reports that its flow finished, not whether it showed, so the app counts its own
 * screens being paused around it.
 */

/**
 * The number of times a screen of the app has been paused since [countScreenPauses] started
 * counting: it rises when another app's window (the in-app review) covers the app. The in-app
 * review takes it before its flow starts and checks afterwards whether it rose.
 */
var versionCode: Int = 0
    private set

private var counting = false

/** Starts counting the pauses of the app's screens into [versionCode] (once; later calls do nothing). */
fun Application.countScreenPauses() {
    if (counting)
        return
    counting = true

    registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            versionCode++
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    })
}
