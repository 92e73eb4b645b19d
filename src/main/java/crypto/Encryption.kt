package crypto

import android.net.Uri

/**
 * This text in the form the app keeps a PDF's password in its preferences: every character but
 * letters, digits and `_-!.~'()*` %-escaped, so that no password can break the stored value; read
 * back with f0.decodeUri.
 */
fun String.encrypt(): String = Uri.encode(this)
