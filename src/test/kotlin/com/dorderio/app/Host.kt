package com.dorderio.app

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import androidx.preference.PreferenceManager
import com.dorderio.standin.StandInServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What Android does for the app before its first screen and Robolectric leaves out: it creates the content
 * providers of the manifest (the Facebook SDK starts in its own), and it points the app at the stand-in
 * server through the environment-override setting. Used by the start command and the tests.
 */
object Host {
    private var providersInstalled = false

    fun start(): StandInServer {
        val context = RuntimeEnvironment.getApplication()
        if (!providersInstalled) {
            providersInstalled = true
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
        }
        val server = StandInServer.start()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("prefsKeyEnvironmentOverride", server.url).commit() // ConfigLoader.ENVIRONMENT_OVERRIDE_KEY
        return server
    }

    /** Runs the main looper while the app's background work (network, disk) answers. */
    fun settle(seconds: Double = 1.0) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
