package com.dorderio.app.utilities

/** Whether the file at this URL can be fetched now ([isLinkAvailable]); blocks the calling thread */
fun String.isLinkAvailable(): Boolean = isLinkAvailable(this)

/** Whether the file at this URL can be fetched now ([isLinkAvailable]); blocks the calling thread */
val String.isLinkAvailable: Boolean
    @JvmName("isLinkAvailableValue") get() = isLinkAvailable(this)
