package com.dorderio.core.util

/** This text as a decimal number ([asDecimalNumber]); null when it isn't one */
val String.asDecimalNumber: Double?
    get() = asDecimalNumber()
