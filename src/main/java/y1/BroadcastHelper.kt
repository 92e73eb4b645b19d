package y1

import android.os.Bundle
import androidx.core.os.bundleOf as bundleOfPairs

/**
 * The parameters that go along with an analytics event (`Analytics.logEvent(name, params)`),
 * built from key-value pairs: as a [Bundle], or as a map.
 */
object BroadcastHelper {

    /** The pairs as a bundle, each value under its key with its own type. */
    @JvmStatic
    fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = bundleOfPairs(*pairs)

    /** The pairs as a bundle; see [bundleOf]. */
    @JvmStatic
    fun toBundle(vararg pairs: Pair<String, Any?>): Bundle = bundleOf(*pairs)

    /** The pairs as a map, in their order (a later pair replaces an earlier one with the same key). */
    @JvmStatic
    fun paramsOf(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs)

    /** The pairs as a map; see [paramsOf]. */
    @JvmStatic
    fun mapOf(vararg pairs: Pair<String, Any?>): Map<String, Any?> = paramsOf(*pairs)
}
