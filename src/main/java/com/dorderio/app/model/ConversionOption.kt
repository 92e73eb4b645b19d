package com.dorderio.app.model

/**
 * Something the PDF tools screen offers: a conversion to or from PDF, or a security action.
 */
interface ConversionOption {
    /** The string resource describing the option under its name, or null for none. */
    val descriptionRes: Int?
        get() = null
}
