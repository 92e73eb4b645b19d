package streams

import java.io.InputStream

/** Everything left in this stream, read as UTF-8 text; the stream is closed afterwards. */
fun InputStream.readStream(): String = bufferedReader(Charsets.UTF_8).use { it.readText() }
