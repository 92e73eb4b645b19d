@file:JvmName("DeviceIdsKt")

package common

import android.annotation.SuppressLint
import android.provider.Settings
import resources.appContext
import java.util.UUID

/** The default-preferences key of the id [udid] made up for a device that names none. */
private const val UDID_KEY = "prefsKeyUdid"

/** The id a bug of Android 2.2 gave many devices alike, which therefore tells none apart. */
private const val SHARED_ANDROID_ID = "9774d56d682e549c"

/** Guards making up the id, so that two threads asking first keep the same one. */
private val udidLock = Any()

/**
 * The id of this device as the app tells the server at sign-in and uses to tell its own files
 * apart: the system's id of the device for this app (`Settings.Secure.ANDROID_ID`), else a random
 * id made up once and kept in the default preferences.
 */
@SuppressLint("HardwareIds")
fun udid(): String {
    val androidId = try {
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: SecurityException) {
        null
    }
    if (!androidId.isNullOrEmpty() && androidId != SHARED_ANDROID_ID)
        return androidId

    return synchronized(udidLock) {
        defaultPrefs().getString(UDID_KEY).ifEmpty {
            UUID.randomUUID().toString().also { defaultPrefs().put(UDID_KEY, it) }
        }
    }
}
