package x

import common.defaultPrefs

/**
 * Switches for features that can be turned off without an update: a feature is on unless the
 * setting "feature.<name>" (a boolean in the default preferences) says otherwise.
 */
object Features {
    @JvmStatic
    fun isEnabled(name: String): Boolean = defaultPrefs().getBoolean("feature.$name", true)
}

/** Same as [Features] */
typealias FeatureFlags = Features
