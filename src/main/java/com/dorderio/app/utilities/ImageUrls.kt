@file:JvmName("UtilsKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

/** [url] in the rendering of [path] (such as "/877/"); see [urlToThumb]. */
fun reformatImageUrl(url: String, path: String): String = url.urlToThumb(path)
