package com.dorderio.app.model

import com.dorderio.app.utilities.microApp

/**
 * Which formats the create screen offers when the app is a single-purpose flavor (a micro app such
 * as the flyer or resume maker).
 */
enum class FormatFilter {
    /** The formats of the running micro app; null when the app is not one. */
    DEFAULT;

    val keys: List<String>?
        get() = microApp?.formatIds?.toList()
}
