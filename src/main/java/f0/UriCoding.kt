package f0

import android.net.Uri

/**
 * This text with its %-escapes decoded (the form in which PDF passwords are kept; see
 * crypto.encrypt); empty stays empty.
 */
fun String.decodeUri(): String = Uri.decode(this)
