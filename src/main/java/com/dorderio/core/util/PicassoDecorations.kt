package com.dorderio.core.util

import androidx.annotation.DrawableRes
import com.squareup.picasso.RequestCreator
import common.CornerTransformation

/**
 * Rounds the corners of the image [owner] asked for by [corners] pixels (none when 0); the request
 * goes on as it was otherwise.
 */
@Suppress("UNUSED_PARAMETER")
fun RequestCreator.decorate(owner: Any?, corners: Int = 0): RequestCreator =
    if (corners > 0) transform(CornerTransformation(corners)) else this

/** Shows the drawable [placeholderRes] while [request] loads, and keeps it when there is nothing to load */
fun setPlaceholder(request: RequestCreator, @DrawableRes placeholderRes: Int): RequestCreator =
    request.placeholder(placeholderRes)
