package com.dorderio.app

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.jobs.clickRow
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.processLoginInfo
import com.dorderio.core.base.RecyclerConfig
import com.dorderio.flyers.R
import com.dorderio.standin.StandInServer
import de.greenrobot.event.EventBus
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import security.passwordHash
import java.io.File
import java.util.Base64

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
        Cache.companies = null // and the company list they kept in memory is gone with it
        RecyclerConfig.dataHandler = RecyclerConfig.MemoryDataHandler() // as are the ages of the lists they loaded
        SearchOptions.PendingCallbacks.run { loading = false; callbacks.clear() } // and a search's load they waited for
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

    /** Chooses [label] in the pop-up menu shown last (AppCompat pop-ups, which Robolectric doesn't track). */
    fun choosePopupItem(label: String) {
        @Suppress("UNCHECKED_CAST")
        val roots = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        val menu = list(roots.last())!!
        val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title == label }
        menu.performItemClick(null, position, menu.adapter.getItemId(position))
        settle(1.0)
    }

    /**
     * Signs [email] in the way the app does after its sign-in request: the stand-in server registers the account
     * (`POST business/users`, as the register screen posts it), the test grants it [plan] when given, it signs in
     * (`POST business/users/login`) and the app keeps the reply ([processLoginInfo]), which is returned.
     */
    fun signIn(server: StandInServer, email: String = "ann@example.com", plan: String? = null, password: String = "secret12"): JSONObject {
        val account = """{"email":"$email","password":"${passwordHash(password)}","first_name":"Ann","last_name":"Lee","language_code":"en","country_code":"US"}"""
        api(server, "POST", "business/users", account)
        plan?.let { server.grantPlan(email, it, 30) }
        return api(server, "POST", "business/users/login", account).also { processLoginInfo(RuntimeEnvironment.getApplication(), it, password) }
    }

    /** A call to the stand-in server's API host, as the user of [session] (a sign-in reply) when given. */
    fun api(server: StandInServer, method: String, path: String, body: String? = null, session: JSONObject? = null): JSONObject {
        val auth = session?.let { mapOf("authorization" to "Basic " + Base64.getEncoder().encodeToString("${it["token"]}:${it["hash"]}".toByteArray())) }.orEmpty()
        val reply = server.backend.handle(method, "/api/$path", null, auth + ("content-type" to "application/json"), body?.toByteArray() ?: ByteArray(0), server.url)
        return JSONObject(String(reply.body).ifEmpty { "{}" })
    }
}

/** A test of the app's jobs: the app starts as [Host.start] starts it, against a stand-in server of the test's own. */
abstract class JobTest {
    protected var server: StandInServer = Host.start()
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /** The sign-in reply that [api] calls as, once a test has one. */
    protected var session: JSONObject? = null

    @After
    fun stop() = server.stop()

    protected fun api(method: String, path: String, body: String? = null): JSONObject = Host.api(server, method, path, body, session)

    /** In the photo picker [picker] starts, picks [file] among the device's files (its "More" tab), and waits while it is taken in; gives what the app asked the device's files for. */
    protected fun pickDeviceFile(picker: Intent, file: File): Intent {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE) // else the picker's gallery page asks for it first
        val photos = Robolectric.buildActivity(PhotoPickerActivity::class.java, picker).setup().get()
        photos.selectPage(photos.pages.indexOf(Screen.MEDIA_SOURCE_PICKER)) // its "More" tab
        Host.settle(2.0)
        clickRow(photos, app.getString(R.string.browse_files))
        val files = shadowOf(photos).nextStartedActivityForResult.intent
        shadowOf(photos).receiveResult(files, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Host.settle(5.0)
        return files
    }
}
