@file:JvmName("PreferencesKt")

package common

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import com.dorderio.core.base.gson
import com.google.gson.reflect.TypeToken
import logging.logWarning
import resources.appContext

/*
 * The app's preferences. There are two meanings, each with one store:
 *  - the default preferences of the app ([defaultPrefs]): device-wide state such as the signed-in
 *    account's e-mail, tokens, the first-run flags and caches;
 *  - named stores ([PrefsProvider.getPrefs]), among them the signed-in user's own preferences
 *    (see `com.dorderio.app.utilities.userPrefs`), kept apart per user so that one account never
 *    sees another's.
 *
 * Reads give the type's empty value ("" / false / 0 / empty set) for a missing key unless a
 * default is passed. Writes are committed at once and return whether that succeeded; objects are
 * stored as JSON through the app's Gson.
 */

/** The default preferences of the app (the framework's default preferences file). */
fun defaultPrefs(): SharedPreferences = PrefsProvider.getPrefs(appContext, defaultPrefsName(appContext), false)

/** The default preferences of the app, as a property. */
val defaultPrefs: SharedPreferences
    get() = defaultPrefs()

/** An editor of the default preferences. */
fun editor(): SharedPreferences.Editor = defaultPrefs().edit()

private fun defaultPrefsName(context: Context) = "${context.packageName}_preferences"

/** The preference key that the string resource [keyRes] holds. */
private fun keyOf(@StringRes keyRes: Int): String = appContext.getString(keyRes)

/** Opens the preference stores by name. */
object PrefsProvider {

    /**
     * The store [name]: with [perUser] (the default) the preferences of the user whose key is
     * [name] ("" for the guest before sign-in), else the plain store of that name.
     */
    @JvmStatic
    @JvmOverloads
    fun getPrefs(context: Context, name: String, perUser: Boolean = true): SharedPreferences =
        context.applicationContext.getSharedPreferences(if (perUser) "userPrefs_$name" else name, Context.MODE_PRIVATE)
}

// Reading

/** The string at [key], or [defaultValue] ("" unless given) when there is none. */
fun SharedPreferences.getString(key: String, defaultValue: String = ""): String = getString(key, defaultValue) ?: defaultValue

/** The string at the key that [keyRes] names, or "" when there is none. */
fun SharedPreferences.getString(@StringRes keyRes: Int): String = getString(keyOf(keyRes))

/** The string at [key], or null when there is none or it is empty. */
fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)?.takeIf { it.isNotEmpty() }

/** The string at [key] of [prefs], or "" when there is none. */
fun prefString(prefs: SharedPreferences, key: String): String = prefs.getString(key)

/** The string stored at [prefix] followed by [url] in [prefs], or "" when there is none. */
fun getStringForUrl(prefix: String, url: String, prefs: SharedPreferences): String = prefs.getString(prefix + url)

fun SharedPreferences.getBoolean(key: String, defaultValue: Boolean = false): Boolean = getBoolean(key, defaultValue)

fun SharedPreferences.getBoolean(@StringRes keyRes: Int, defaultValue: Boolean = false): Boolean = getBoolean(keyOf(keyRes), defaultValue)

/** The flag at [key] of [prefs], false when unset. */
fun prefBoolean(prefs: SharedPreferences, key: String): Boolean = prefs.getBoolean(key)

/** The flag at the key that [keyRes] names in the default preferences, [defaultValue] when unset. */
fun getBooleanPref(@StringRes keyRes: Int, defaultValue: Boolean = false): Boolean = defaultPrefs().getBoolean(keyRes, defaultValue)

fun SharedPreferences.getInt(key: String, defaultValue: Int = 0): Int = getInt(key, defaultValue)

fun SharedPreferences.getInt(@StringRes keyRes: Int): Int = getInt(keyOf(keyRes), 0)

/** The number at [key] of [prefs], 0 when unset. */
fun prefInt(prefs: SharedPreferences, key: String): Int = prefs.getInt(key)

fun SharedPreferences.getLong(key: String, defaultValue: Long = 0L): Long = getLong(key, defaultValue)

fun SharedPreferences.getLong(@StringRes keyRes: Int): Long = getLong(keyOf(keyRes), 0L)

/** The number at [key] of [prefs], 0 when unset. */
fun prefLong(prefs: SharedPreferences, key: String): Long = prefs.getLong(key)

/** Milliseconds from the time stored at [key] of the default preferences to [now]. */
fun millisSince(key: String, now: Long = System.currentTimeMillis()): Long = now - defaultPrefs().getLong(key)

/**
 * The number at [key], [defaultValue] when unset. Doubles are stored as text (see [put]); a
 * number stored as float, int or long is read as well.
 */
fun SharedPreferences.getDouble(key: String, defaultValue: Double = 0.0): Double = when (val value = all[key]) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull() ?: defaultValue
    else -> defaultValue
}

/** The string set at [key], empty when unset. */
fun SharedPreferences.getStringSet(key: String): Set<String> = getStringSet(key, null) ?: emptySet()

/** The string set at [key] of [prefs], empty when unset. */
fun stringSet(prefs: SharedPreferences, key: String): Set<String> = prefs.getStringSet(key)

/**
 * The object stored as JSON at [key]. For a missing key or unreadable JSON: an empty collection
 * or map when [typeToken] names one, else null.
 */
@Suppress("UNCHECKED_CAST")
fun <T> SharedPreferences.getObject(key: String, typeToken: TypeToken<T>): T {
    val json = getString(key, null)
    val value: T? = json?.let {
        try {
            gson.fromJson<T>(it, typeToken.type)
        } catch (e: Exception) {
            logWarning(Exception("Preference $key cannot be read as ${typeToken.type}", e))
            null
        }
    }

    return value ?: emptyValueOf(typeToken) as T
}

/** The object stored as JSON at [key] of [prefs]; see [SharedPreferences.getObject]. */
@JvmName("getObjectFrom")
fun <T> getObject(prefs: SharedPreferences, key: String, typeToken: TypeToken<T>): T = prefs.getObject(key, typeToken)

private fun emptyValueOf(typeToken: TypeToken<*>): Any? = when {
    Set::class.java.isAssignableFrom(typeToken.rawType) -> gson.fromJson<Any>("[]", typeToken.type)
    Collection::class.java.isAssignableFrom(typeToken.rawType) -> gson.fromJson<Any>("[]", typeToken.type)
    Map::class.java.isAssignableFrom(typeToken.rawType) -> gson.fromJson<Any>("{}", typeToken.type)
    else -> null
}

/** Whether [key] holds a value. */
fun SharedPreferences.hasKey(key: String): Boolean = contains(key)

/** The message for a preference [key] that should hold a value and does not. */
fun SharedPreferences.keyMissingMessage(key: String): String =
    "Preference $key is missing (${all.size} keys stored${if (contains(key)) ", but it is there now" else ""})"

// Writing

/**
 * Stores [value] at [key] by its type: text, flag, whole or decimal number, string set; null
 * removes the key and any other object is stored as JSON. The edit is committed at once.
 */
fun SharedPreferences.put(key: String, value: Any?): Boolean = edit().put(key, value).commit()

fun SharedPreferences.put(@StringRes keyRes: Int, value: Any?): Boolean = put(keyOf(keyRes), value)

/** Stores [value] at [key] of [prefs]; see [SharedPreferences.put]. */
@JvmName("putIn")
fun put(prefs: SharedPreferences, key: String, value: Any?): Boolean = prefs.put(key, value)

/** Adds the storing of [value] at [key] to this edit; see [SharedPreferences.put]. */
fun SharedPreferences.Editor.put(key: String, value: Any?): SharedPreferences.Editor = when (value) {
    null -> remove(key)
    is String -> putString(key, value)
    is Boolean -> putBoolean(key, value)
    is Int -> putInt(key, value)
    is Long -> putLong(key, value)
    is Float -> putFloat(key, value)
    is Double -> putString(key, value.toString())
    is Set<*> -> if (value.all { it is String }) putStringSet(key, value.mapTo(mutableSetOf()) { it as String }) else putString(key, gson.toJson(value))
    else -> putString(key, gson.toJson(value))
}

/** Stores [value] at [key] as JSON of its [typeToken] type, committed at once. */
fun <T> SharedPreferences.putObject(key: String, value: T, typeToken: TypeToken<T>): Boolean =
    edit().putObject(key, value, typeToken).commit()

/** Stores [value] at [key] as JSON, committed at once. */
fun SharedPreferences.putObject(key: String, value: Any?): Boolean = edit().putObject(key, value).commit()

fun <T> SharedPreferences.Editor.putObject(key: String, value: T, typeToken: TypeToken<T>): SharedPreferences.Editor =
    putString(key, gson.toJson(value, typeToken.type))

fun SharedPreferences.Editor.putObject(key: String, value: Any?): SharedPreferences.Editor = putString(key, gson.toJson(value))

/** Removes [key], committed at once. */
fun SharedPreferences.remove(key: String): Boolean = edit().remove(key).commit()

/** Removes [key] from [prefs], committed at once. */
@JvmName("removeFrom")
fun remove(prefs: SharedPreferences, key: String): Boolean = prefs.remove(key)

/** An editor of these preferences. */
fun SharedPreferences.editor(): SharedPreferences.Editor = edit()

/** An editor of these preferences. */
val SharedPreferences.editor: SharedPreferences.Editor
    get() = edit()

/** `prefs[key] = value` stores [value]; see [SharedPreferences.put]. */
operator fun SharedPreferences.set(key: String, value: Any?) {
    put(key, value)
}

/**
 * The preferences as an object, for callers (Java among them) that call through one. Each member
 * is the top-level function of the same name in this file.
 */
object Prefs {

    /** The default preferences of the app. */
    @JvmStatic
    fun default(): SharedPreferences = defaultPrefs()

    @JvmStatic
    fun preferences(): SharedPreferences = defaultPrefs()

    @JvmStatic
    fun sharedPrefs(): SharedPreferences = defaultPrefs()

    /** An editor of the default preferences. */
    @JvmStatic
    fun edit(): SharedPreferences.Editor = defaultPrefs().edit()

    /** The default preferences of the app; see [default]. */
    @JvmStatic
    fun prefs(): SharedPreferences = defaultPrefs()

    /** Stores the set of texts [values] at [key] of [prefs]. */
    @JvmStatic
    fun putStringSet(prefs: SharedPreferences, key: String, values: Set<String>) {
        prefs.edit().putStringSet(key, values).apply()
    }

    /** The number at [key] of the default preferences of [context]'s app. */
    @JvmStatic
    fun getLong(context: Context, key: String): Long =
        PrefsProvider.getPrefs(context, defaultPrefsName(context), false).getLong(key)

    /** The number at [key] of [prefs], 0 when unset. */
    @JvmStatic
    fun getLong(prefs: SharedPreferences, key: String): Long = prefs.getLong(key)

    /** The string at [key] of [prefs], "" when unset. */
    @JvmStatic
    fun getString(prefs: SharedPreferences, key: String): String = prefs.getString(key)

    /** The string set at [key] of [prefs], empty when unset. */
    @JvmStatic
    fun getStringSet(prefs: SharedPreferences, key: String): Set<String> = prefs.getStringSet(key)

    /** Stores [value] at [key] of [prefs] (null removes it); see [SharedPreferences.put]. */
    @JvmStatic
    fun putString(prefs: SharedPreferences, key: String, value: String?): Boolean = prefs.put(key, value)

    @JvmStatic
    fun put(prefs: SharedPreferences, key: String, value: Any?): Boolean = prefs.put(key, value)

    @JvmStatic
    fun putInt(prefs: SharedPreferences, key: String, value: Int): Boolean = prefs.put(key, value)

    @JvmStatic
    fun putLong(prefs: SharedPreferences, key: String, value: Long): Boolean = prefs.put(key, value)

    @JvmStatic
    fun putBoolean(prefs: SharedPreferences, key: String, value: Boolean): Boolean = prefs.put(key, value)
}
