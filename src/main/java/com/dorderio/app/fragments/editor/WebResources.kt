package com.dorderio.app.fragments.editor

import com.dorderio.core.util.isUrl

/** Whether this text is the address of a resource on the web (an http or https URL) */
fun String.isWebResource(): Boolean = isUrl() && (startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true))
