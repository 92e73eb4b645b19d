package com.dorderio.core.util

import androidx.annotation.DrawableRes
import com.squareup.picasso.RequestCreator

/** A request for the drawable resource [resourceId], made with the app's Picasso ([picasso]). */
fun picassoLoad(@DrawableRes resourceId: Int): RequestCreator = picasso.load(resourceId)
