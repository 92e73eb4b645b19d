package com.dorderio.core.util

/** This text as a whole number without sign; the property form of [asNumber] ("-5" gives 5, "abc" null) */
val String.asNumber: Int?
    get() = asNumber()

/** This text as a whole number with its sign; the property form of [asSignedNumber] */
val String.asSignedNumber: Int?
    get() = asSignedNumber()
