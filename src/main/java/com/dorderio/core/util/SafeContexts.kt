package com.dorderio.core.util

import android.content.Intent
import java.io.Closeable

/** [use] for blocks that suspend: runs [block] on this resource and closes it afterwards, whatever happens. */
inline fun <T : Closeable?, R> T.useSuspending(block: (T) -> R): R = use(block)

/** Readies this intent to hand files to another app: the app may read the content uris it carries. */
fun Intent.prepare(): Intent = addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
