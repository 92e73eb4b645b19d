package extensions

import java.io.InputStream

/**
 * The rest of this stream read as UTF-8 text. With [close] false the stream stays open, as a zip
 * entry's stream must for the entries after it.
 */
fun InputStream.readStreamAsString(close: Boolean): String {
    val text = bufferedReader(Charsets.UTF_8).let { reader -> if (close) reader.use { it.readText() } else reader.readText() }
    return text
}
