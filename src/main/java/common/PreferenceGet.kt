package common

import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken

/** The string stored under [key] ("" when there is none), as `prefs[key]`; see [set] for storing */
operator fun SharedPreferences.get(key: String): String = getString(key)

/** The object stored as JSON under [key], as `prefs[key, typeToken]`; see [getObject] */
operator fun <T> SharedPreferences.get(key: String, typeToken: TypeToken<T>): T = getObject(key, typeToken)
