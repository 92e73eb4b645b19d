package com.dorderio.app.fragments.editor

import com.dorderio.app.model.ThumbState

/**
 * The alpha to show a thumbnail of an element of [opacity] with. The editor renders thumbnails
 * fully opaque and records only their flips and rotation ([ThumbState]), so the element's whole
 * opacity is still to be applied to the image; never less than 0.
 */
@Suppress("UnusedReceiverParameter")
fun ThumbState?.adjustedOpacity(opacity: Float): Float = opacity.coerceAtLeast(0f)
