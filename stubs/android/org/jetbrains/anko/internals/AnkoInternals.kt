// Stand-in for Anko Commons' intent helpers (org.jetbrains.anko:anko-commons 0.10.8, not served):
// builds intents for a class with the given extras and starts them.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import org.jetbrains.anko.AnkoException
import java.io.Serializable

object AnkoInternals {

    /** An intent for [clazz] carrying [params] as extras. */
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        if (params.isNotEmpty()) fillIntentArguments(intent, params)
        return intent
    }

    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        ctx.startActivity(createIntent(ctx, activity, params))
    }

    @JvmStatic
    fun internalStartActivityForResult(
        act: Activity,
        activity: Class<out Activity>,
        requestCode: Int,
        params: Array<out Pair<String, Any?>>
    ) {
        act.startActivityForResult(createIntent(act, activity, params), requestCode)
    }

    /** Puts each pair as an extra of its own type; a type an intent cannot carry throws. */
    @JvmStatic
    fun fillIntentArguments(intent: Intent, params: Array<out Pair<String, Any?>>) {
        val bundle = Bundle()
        fillBundle(bundle, params, "Intent extra")
        intent.putExtras(bundle)
    }

    /** Puts each pair into [bundle] under its key, keeping the value's own type. */
    @JvmStatic
    fun fillBundle(bundle: Bundle, params: Array<out Pair<String, Any?>>, what: String = "Bundle value") {
        for ((key, value) in params) {
            when (value) {
                null -> bundle.putSerializable(key, null)
                is Boolean -> bundle.putBoolean(key, value)
                is Byte -> bundle.putByte(key, value)
                is Char -> bundle.putChar(key, value)
                is Short -> bundle.putShort(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is String -> bundle.putString(key, value)
                is CharSequence -> bundle.putCharSequence(key, value)
                is Bundle -> bundle.putBundle(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                is BooleanArray -> bundle.putBooleanArray(key, value)
                is ByteArray -> bundle.putByteArray(key, value)
                is CharArray -> bundle.putCharArray(key, value)
                is ShortArray -> bundle.putShortArray(key, value)
                is IntArray -> bundle.putIntArray(key, value)
                is LongArray -> bundle.putLongArray(key, value)
                is FloatArray -> bundle.putFloatArray(key, value)
                is DoubleArray -> bundle.putDoubleArray(key, value)
                is Array<*> -> when {
                    // An array whose elements are not String, CharSequence or Parcelable is stored
                    // with putSerializable in this stub, whereas Anko's own fillIntentArguments
                    // throws AnkoException for such an array.
                    value.isArrayOf<String>() -> @Suppress("UNCHECKED_CAST") bundle.putStringArray(key, value as Array<String?>)
                    value.isArrayOf<CharSequence>() -> @Suppress("UNCHECKED_CAST") bundle.putCharSequenceArray(key, value as Array<CharSequence?>)
                    value.isArrayOf<Parcelable>() -> @Suppress("UNCHECKED_CAST") bundle.putParcelableArray(key, value as Array<Parcelable?>)
                    else -> bundle.putSerializable(key, value)
                }
                is Serializable -> bundle.putSerializable(key, value)
                else -> throw AnkoException("$what $key has wrong type ${value.javaClass.name}")
            }
        }
    }
}
