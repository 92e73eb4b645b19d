package cache

import java.util.concurrent.ConcurrentHashMap

/**
 * What the pings of links that the server is still generating (exports, uploads on S3) last
 * heard, shared by the background threads that ping and the screens that wait for them.
 */
object PingCache {
    /**
     * The HTTP status of the last answer to a ping of each URL. A URL without an entry got no
     * answer at all (or was never pinged), which tells a server that is not there from one that
     * is still busy making the file.
     */
    val responseCodes: MutableMap<String, Int> = ConcurrentHashMap()
}
