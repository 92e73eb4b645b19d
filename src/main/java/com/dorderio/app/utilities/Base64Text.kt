@file:JvmName("Base64TextKt")

package com.dorderio.app.utilities

import android.util.Base64
import java.io.File

/** The content of this file as Base64 text on one line, as the editor takes images ("base_64"). */
fun File.toBase64(): String = Base64.encodeToString(readBytes(), Base64.NO_WRAP)

/**
 * The bytes that the Base64 text [base64] stands for (line breaks and other whitespace in it are
 * ignored); an [IllegalArgumentException] when it is not Base64.
 */
fun decodeBase64(base64: String): ByteArray = Base64.decode(base64, Base64.DEFAULT)
