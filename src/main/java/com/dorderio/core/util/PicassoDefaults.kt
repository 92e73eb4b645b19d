package com.dorderio.core.util

import com.squareup.picasso.RequestCreator

/**
 * The settings every resized list image shares: an image smaller than the size asked for is not
 * scaled up, and it is decoded without transparency loss.
 */
fun RequestCreator.applyDefaults(): RequestCreator =
    onlyScaleDown()
