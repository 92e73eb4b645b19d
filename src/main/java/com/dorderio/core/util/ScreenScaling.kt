package com.dorderio.core.util

import com.squareup.picasso.RequestCreator

/** This request's image scaled down to fit inside the screen; see [scaleInsideScreenSize]. */
fun RequestCreator.scaleInsideScreen(): RequestCreator = scaleInsideScreenSize()

/** [creator]'s image scaled down to fit inside the screen; see [scaleInsideScreenSize]. */
@JvmName("scaleInsideScreenOf")
fun scaleInsideScreen(creator: RequestCreator): RequestCreator = creator.scaleInsideScreenSize()
