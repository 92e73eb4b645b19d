package com.dorderio.core.util

import com.dorderio.app.model.Licenseable

/**
 * The address a paid marketplace item fills a design with: the licensed file in the brand kit
 * once the user owns a licence ([Licenseable.asset]), else its largest rendition
 * ([Licenseable.getBestLargeVersion]), else its own [Licenseable.url]. Null when it has none.
 */
fun Licenseable.toPaidUrl(): String? = asset?.url ?: getBestLargeVersion()?.url ?: url
