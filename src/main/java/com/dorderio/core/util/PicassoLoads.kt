package com.dorderio.core.util

import android.net.Uri
import com.squareup.picasso.Picasso.Priority
import com.squareup.picasso.RequestCreator

/** A request for the image at this uri; see [loadUri]. */
fun Uri?.loadUri(priority: Priority = Priority.HIGH): RequestCreator = loadUri(this, priority)

/** A request for the image at this path or URL; see [loadPath]. */
fun String?.loadPath(priority: Priority = Priority.HIGH): RequestCreator = loadPath(this, priority)
