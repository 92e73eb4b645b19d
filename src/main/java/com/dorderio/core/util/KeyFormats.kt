package com.dorderio.core.util

import java.util.Locale

/** This name as a key in reports and requests: in lower case ("ENCRYPT" gives "encrypt") */
fun String.toKeyFormat(): String = lowercase(Locale.US)
