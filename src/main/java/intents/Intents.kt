@file:JvmName("IntentsKt")

package intents

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.jetbrains.anko.internals.AnkoInternals

/*
 * Intents for an activity or service class that carry extras given as key-value pairs (each value
 * is put under its own type: text, numbers, flags, arrays, bundles, parcelables, serializables),
 * and starting activities with them. Anko's [AnkoInternals] does the work, as for Anko's
 * `intentFor<T>()` and `startActivity<T>()`, which take the class as a type argument instead.
 */

/** An intent for [clazz] (an activity or a service) carrying [params] as extras. */
fun <T> createIntent(context: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(context, clazz, params)

/** An intent for [clazz] carrying the extras [params]; see [createIntent]. */
@JvmName("createIntentWithArray")
fun <T> createIntent(context: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent =
    AnkoInternals.createIntent(context, clazz, params)

/** An intent from this context for [clazz] carrying [params] as extras; see [createIntent]. */
@JvmName("createIntentFrom")
fun <T> Context.createIntent(clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(this, clazz, params)

/** Starts the activity [activity] with [params] as extras. */
fun startActivity(context: Context, activity: Class<out Activity>, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(context, activity, params)

/** Starts the activity [activity] with the extras [params]; see [startActivity]. */
@JvmName("startActivityWithArray")
fun startActivity(context: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
    AnkoInternals.internalStartActivity(context, activity, params)

/**
 * Starts the activity [activity] with [params] as extras, for a result that comes back to
 * [starter]'s onActivityResult under [requestCode].
 */
fun startActivityForResult(starter: Activity, activity: Class<out Activity>, requestCode: Int, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivityForResult(starter, activity, requestCode, params)

/**
 * The functions of this file as static calls, under the names their callers use. Each member is
 * the top-level function it names.
 */
object ActivityStarter {

    /** See [intents.createIntent]. */
    @JvmStatic
    fun <T> createIntent(context: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent =
        intents.createIntent(context, clazz, *params)

    /** See [intents.createIntent]. */
    @JvmStatic
    @JvmName("createIntentWithArray")
    fun <T> createIntent(context: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent =
        intents.createIntent(context, clazz, params)

    /** See [intents.createIntent]. */
    @JvmStatic
    fun <T> intentFor(context: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent =
        intents.createIntent(context, clazz, *params)

    /** See [intents.createIntent]. */
    @JvmStatic
    fun <T> create(context: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent =
        intents.createIntent(context, clazz, *params)

    /** See [intents.createIntent]. */
    @JvmStatic
    fun <T> newIntent(context: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent =
        intents.createIntent(context, clazz, *params)

    /** See [intents.createIntent]. */
    @JvmStatic
    fun <T> build(context: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent =
        intents.createIntent(context, clazz, *params)

    /** See [intents.startActivity]. */
    @JvmStatic
    fun startActivity(context: Context, activity: Class<out Activity>, vararg params: Pair<String, Any?>) =
        intents.startActivity(context, activity, *params)

    /** See [intents.startActivity]. */
    @JvmStatic
    @JvmName("startActivityWithArray")
    fun startActivity(context: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
        intents.startActivity(context, activity, params)

    /** See [intents.startActivity]. */
    @JvmStatic
    fun start(context: Context, activity: Class<out Activity>, vararg params: Pair<String, Any?>) =
        intents.startActivity(context, activity, *params)

    /** See [intents.startActivity]. */
    @JvmStatic
    @JvmName("startWithArray")
    fun start(context: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
        intents.startActivity(context, activity, params)

    /** See [intents.startActivityForResult]. */
    @JvmStatic
    fun startActivityForResult(starter: Activity, activity: Class<out Activity>, requestCode: Int, vararg params: Pair<String, Any?>) =
        intents.startActivityForResult(starter, activity, requestCode, *params)

    /** See [intents.startActivityForResult]. */
    @JvmStatic
    fun startForResult(starter: Activity, activity: Class<out Activity>, requestCode: Int, vararg params: Pair<String, Any?>) =
        intents.startActivityForResult(starter, activity, requestCode, *params)
}

/**
 * [ActivityStarter.createIntent] under the class name that Java callers import (Java has no
 * import aliases; Kotlin callers import [ActivityStarter] under this name).
 */
object IntentFactory {

    /** See [intents.createIntent]. */
    @JvmStatic
    fun <T> createIntent(context: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent =
        intents.createIntent(context, clazz, *params)
}
