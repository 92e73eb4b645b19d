package streams

import java.io.InputStream

/** Everything left in [stream], read as UTF-8 text; the stream is closed afterwards. See [InputStream.readStream]. */
fun readStream(stream: InputStream): String = stream.readStream()
