package com.dorderio.core.util

import android.content.pm.PackageManager

/** Whether any of these permission results is a refusal; an empty array refuses nothing */
fun IntArray.anyDenied(): Boolean = any { it != PackageManager.PERMISSION_GRANTED }

/** Whether any of these permission results is a grant */
val IntArray.anyGranted: Boolean
    get() = any { it == PackageManager.PERMISSION_GRANTED }

/** Whether these permission results refuse everything asked; an empty array (a cancelled request) refuses nothing */
val IntArray.noneGranted: Boolean
    get() = isNotEmpty() && none { it == PackageManager.PERMISSION_GRANTED }
