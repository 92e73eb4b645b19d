package com.dorderio.app.model

/** Whether the design's images must be fetched anew rather than taken from a cache ([Project.shouldSkipCache]) */
fun Project.shouldBypassCache(): Boolean = shouldSkipCache()
