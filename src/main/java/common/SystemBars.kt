package common

import android.content.Context
import android.os.Build
import android.view.KeyCharacterMap
import android.view.KeyEvent
import resources.appContext

/**
 * Whether the device shows an on-screen navigation bar: what the system configures
 * (`config_showNavigationBar`), else whether it lacks a hardware back key.
 */
fun Context.hasNavigationBar(): Boolean {
    val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
    return if (id > 0)
        resources.getBoolean(id)
    else
        !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
}

/** Whether the app runs in ARC (the Android runtime of Chrome OS). */
fun isRunningOnArc(): Boolean =
    Build.DEVICE?.matches(Regex(".+_cheets|cheets_.+")) == true ||
        appContext.packageManager.hasSystemFeature("org.chromium.arc")
