package com.dorderio.app.network

/**
 * Starts the requests over: the pooled connections are dropped and both clients are made anew, so
 * that the next request (a save tried again) doesn't reuse a connection that failed.
 */
fun FirestarterK.Companion.reset() {
    evictConnections()
    client = createClient(1)
    longClient = createClient(2)
}
