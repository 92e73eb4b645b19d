@file:JvmName("ConnectionsKt")

package http

import java.io.IOException
import java.net.HttpURLConnection

/**
 * Ends this connection: an error body left unread is closed, then the connection is let go, which
 * closes the answer's body as well. It sends nothing: a connection that never got as far as a
 * request is only let go. Failures to close are of no interest here and are ignored.
 */
fun HttpURLConnection.closeConnection() {
    try {
        errorStream?.close()
    } catch (e: IOException) {
        // Already closed
    } finally {
        disconnect()
    }
}
