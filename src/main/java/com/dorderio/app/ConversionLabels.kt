package com.dorderio.app

import com.dorderio.app.network.PdfConvertService

/** The name of the PDF conversion, as the lists of conversions show it ([PdfConvertService.Action.getLabel]) */
val PdfConvertService.Action.label: String
    get() = getLabel()
