package com.dorderio.app.utilities

import com.dorderio.app.model.Media

/** The file name that tells [media]'s files apart; see [Media.cacheKey]. */
fun cacheKey(media: Media): String = media.cacheKey()
