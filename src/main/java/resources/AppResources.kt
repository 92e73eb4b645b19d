@file:JvmName("ResourcesKt")
@file:JvmMultifileClass

package resources

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import androidx.fragment.app.Fragment

/**
 * The application context that the getters without a receiver read their resources from. The
 * Application may hand it over once it starts; until then it is the application of the running
 * process.
 */
var appContext: Context
    get() = installedContext ?: currentApplication()?.also { installedContext = it }
        ?: throw IllegalStateException("The application has not started yet")
    set(value) {
        installedContext = value.applicationContext ?: value
    }

@Volatile
private var installedContext: Context? = null

/** The application of this process, as the framework's activity thread knows it. */
private fun currentApplication(): Context? = try {
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
} catch (e: ReflectiveOperationException) {
    null
}

/** The resources of [appContext]. */
val appResources: Resources
    get() = appContext.resources

/**
 * The context that [source] stands for: a context itself, a view's or a fragment's context, and
 * [appContext] for anything else (null included).
 */
internal fun contextOf(source: Any?): Context = when (source) {
    is Context -> source
    is View -> source.context
    is Fragment -> source.context ?: appContext
    else -> appContext
}

/** The configuration of the resources of [source] (a context, view or fragment; null for the app). */
fun getConfiguration(source: Any?): Configuration = contextOf(source).resources.configuration

/**
 * The activity [context] belongs to, or null: [helpers.findActivity], for the Java callers that
 * reach it through this file's class.
 */
fun findActivity(context: Context?): Activity? = helpers.findActivity(context)
