@file:JvmName("ObfuscatedIdsKt")

package util

import java.security.MessageDigest

/**
 * This id as the store may be given it: the hex SHA-256 of its UTF-8 bytes (64 characters, the
 * store's limit), so a purchase can be tied to the account without the store learning the id.
 */
fun String.toObfuscatedId(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
