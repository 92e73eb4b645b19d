package com.dorderio.app.network

/**
 * Whether [status] is one the client makes up when the server could not be reached (598, 599 or
 * 525); see [Int.isNetworkError].
 */
fun isNetworkError(status: Int): Boolean = status.isNetworkError
