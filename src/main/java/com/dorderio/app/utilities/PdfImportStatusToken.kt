package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import models.PdfImportStatus

/**
 * Gson type token that keeps the PdfImportStatus type for deserialization.
 */
class PdfImportStatusToken : TypeToken<PdfImportStatus>()
