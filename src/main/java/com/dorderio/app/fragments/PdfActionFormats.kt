package com.dorderio.app.fragments

import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.ExportFormat

/** The format [PdfConvertService.Action] exports the PDF in ([PdfConvertService.Action.getExportFormat]); null for a merge */
val PdfConvertService.Action.exportFormat: ExportFormat?
    get() = getExportFormat()
