package security

import java.security.MessageDigest

/**
 * The form in which the app sends and stores a password: the SHA-256 digest of its UTF-8 bytes
 * as 64 lower-case hex digits. Sign-in and registration send it in place of the password, and
 * it is what the app keeps for signing in again without asking ("userProfileKeyHashedPassword").
 */
fun passwordHash(password: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(password.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
