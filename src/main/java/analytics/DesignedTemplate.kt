package analytics

/**
 * The lock under which a Facebook session is renewed without the user (the silent sign-in after a
 * 403): the Facebook SDK keeps one current token, so only one thread at a time may ask it to
 * refresh and wait for the answer.
 */
object DesignedTemplate {
    /** Held while one thread waits for the Facebook token to be refreshed. */
    val lock = Any()
}
