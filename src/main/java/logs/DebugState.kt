package logs

import android.content.Context
import android.content.pm.ApplicationInfo

/** True when this app runs as a debuggable build (its manifest or its build type says so). */
val Context.debug: Boolean
    get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
