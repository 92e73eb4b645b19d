package com.dorderio.core.base.recycler

/**
 * A list screen of any item type, for callers that only use what doesn't depend on it (the image
 * loading modifications and callbacks, which get the screen they run for).
 */
typealias AnyRecycler = Recycler<*>
