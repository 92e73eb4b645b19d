package com.dorderio.app.model

import com.dorderio.flyers.R

/**
 * The PDF security tools: adding a password to a PDF and removing it. The ordinal is what the
 * file picker passes back as "argPdfConvertAction".
 */
enum class SecurityAction(val titleRes: Int, override val descriptionRes: Int?, val freeToUse: Boolean) : ConversionOption {
    PROTECT_PDF(R.string.protect_pdf, R.string.protect_pdf_description, false),
    UNLOCK_PDF(R.string.unlock_pdf, R.string.unlock_pdf_description, true);

    companion object {
        /** The security tools offered, in order. */
        fun available(): List<SecurityAction> = values().toList()
    }
}
