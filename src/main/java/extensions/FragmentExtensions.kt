@file:JvmName("FragmentExtensions")

package extensions

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.io.Serializable

/**
 * The fragment's arguments. A fragment that has none yet gets a new empty bundle first, so values
 * put here are kept.
 */
val Fragment.args: Bundle
    get() = arguments ?: Bundle().also { arguments = it }

/** Same as the [args] property, for callers that read it as a call */
fun Fragment.args(): Bundle = args

/** The arguments of [fragment], created when it has none yet; see [args] */
fun argumentsOf(fragment: Fragment): Bundle = fragment.args

/**
 * Puts each pair into the fragment's arguments (created when missing) and returns the fragment; a
 * later pair with the same key replaces an earlier one. See [putValue] for the value types.
 */
fun <F : Fragment> F.withArguments(vararg pairs: Pair<String, Any?>): F = apply {
    val bundle = args
    pairs.forEach { (key, value) -> bundle.putValue(key, value) }
}

/**
 * Puts [value] under [key] with the setter of its type: null, the primitives and their arrays,
 * strings and char sequences, bundles, parcelables, lists of strings, ints or parcelables, and
 * arrays of strings or parcelables; anything else must be [Serializable].
 */
fun Bundle.putValue(key: String, value: Any?) {
    @Suppress("UNCHECKED_CAST")
    when (value) {
        null -> putString(key, null)
        is Boolean -> putBoolean(key, value)
        is Byte -> putByte(key, value)
        is Char -> putChar(key, value)
        is Double -> putDouble(key, value)
        is Float -> putFloat(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Short -> putShort(key, value)
        is String -> putString(key, value)
        is CharSequence -> putCharSequence(key, value)
        is Bundle -> putBundle(key, value)
        is Parcelable -> putParcelable(key, value)
        is BooleanArray -> putBooleanArray(key, value)
        is ByteArray -> putByteArray(key, value)
        is CharArray -> putCharArray(key, value)
        is DoubleArray -> putDoubleArray(key, value)
        is FloatArray -> putFloatArray(key, value)
        is IntArray -> putIntArray(key, value)
        is LongArray -> putLongArray(key, value)
        is ShortArray -> putShortArray(key, value)
        is Array<*> -> when {
            value.isArrayOf<String>() -> putStringArray(key, value as Array<String>)
            value.isArrayOf<Parcelable>() -> putParcelableArray(key, value as Array<Parcelable>)
            value.isArrayOf<CharSequence>() -> putCharSequenceArray(key, value as Array<CharSequence>)
            else -> putSerializable(key, value)
        }
        is ArrayList<*> -> when {
            value.all { it is String } -> putStringArrayList(key, value as ArrayList<String>)
            value.all { it is Int } -> putIntegerArrayList(key, value as ArrayList<Int>)
            value.all { it is Parcelable } -> putParcelableArrayList(key, value as ArrayList<Parcelable>)
            else -> putSerializable(key, value)
        }
        is Serializable -> putSerializable(key, value)
        else -> throw IllegalArgumentException("Value of type ${value.javaClass.name} for key \"$key\" cannot be put in a bundle")
    }
}

/** [withArguments] with the fragment as first argument */
fun <F : Fragment> addArguments(fragment: F, vararg pairs: Pair<String, Any?>): F = fragment.withArguments(*pairs)

/**
 * True while the fragment is added to an activity that is neither finishing nor destroyed, and the
 * fragment is not being removed or detached: only then is it safe to touch its views, start
 * dialogs or post results to it.
 */
val Fragment.isAlive: Boolean
    get() {
        val host = activity ?: return false
        return isAdded && !isRemoving && !isDetached && !host.isFinishing && !host.isDestroyed
    }

/** [isAlive] as a call */
fun Fragment.isActive(): Boolean = isAlive

/** [isAlive] of a fragment that may be null; false for null */
fun isFragmentAlive(fragment: Fragment?): Boolean = fragment?.isAlive == true

/** True while the fragment [isAlive] and has its view */
fun Fragment.hasView(): Boolean = isAlive && view != null

/** [hasView] of a fragment that may be null; false for null */
fun isViewAlive(fragment: Fragment?): Boolean = fragment?.hasView() == true

/** True while the fragment [isAlive] and is visible to the user (not hidden, its view shown) */
val Fragment.isShowing: Boolean
    get() = isAlive && isVisible

/** [isShowing] as a call */
fun Fragment.isShown(): Boolean = isShowing

/** The fragment's name for logs: its class name */
val Fragment.fragmentName: String
    get() = javaClass.simpleName

/** The activity this fragment is attached to, null when it is not attached */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity
