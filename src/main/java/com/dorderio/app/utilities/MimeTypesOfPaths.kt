package com.dorderio.app.utilities

/** The MIME type of the file at [path], by its extension ([String.getMimeType]); null when unknown */
fun getMimeType(path: String): String? = path.substringAfterLast('/').substringAfterLast('.', "").getMimeType()
