package com.dorderio.app.utilities

/**
 * The name of the file this path or address leads to: its last segment without the query or
 * fragment ("doc.pdf" for "https://host/files/doc.pdf?token=1").
 */
val String.fileName: String
    get() = substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
