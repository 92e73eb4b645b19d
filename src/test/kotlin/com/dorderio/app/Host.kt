package com.dorderio.app

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.dorderio.app.utilities.processLoginInfo
import com.dorderio.standin.StandInServer
import de.greenrobot.event.EventBus
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import security.passwordHash

/**
 * What Android does for the app before its first screen and Robolectric leaves out: it creates the content
 * providers of the manifest (the Facebook SDK starts in its own), the app and screens of an earlier start leave the
 * event bus, and it points the app at the stand-in server through the environment-override setting. Used by the start command and the tests.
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
        // The apps and screens of earlier tests, which Robolectric's static event bus still holds, hear nothing more, as after
        // their process ended
        val bus = EventBus.getDefault()
        (EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }.get(bus) as Map<*, *>).keys
            .filter { it is Activity || it is Fragment || it is Application && it !== context }.forEach { bus.unregister(it) }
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

    /**
     * Signs [email] in the way the app does after its sign-in request: the stand-in server registers the account
     * (`POST business/users`, as the register screen posts it), the test grants it [plan] when given, it signs in
     * (`POST business/users/login`) and the app keeps the reply ([processLoginInfo]), which is returned.
     */
    fun signIn(server: StandInServer, email: String = "ann@example.com", plan: String? = null, password: String = "secret12"): JSONObject {
        val account = """{"email":"$email","password":"${passwordHash(password)}","first_name":"Ann","last_name":"Lee","language_code":"en","country_code":"US"}"""
        fun post(path: String) = JSONObject(String(server.backend.handle("POST", "/api/$path", null,
            mapOf("content-type" to "application/json"), account.toByteArray(), server.url).body))
        post("business/users")
        plan?.let { server.grantPlan(email, it, 30) }
        return post("business/users/login").also { processLoginInfo(RuntimeEnvironment.getApplication(), it, password) }
    }
}
