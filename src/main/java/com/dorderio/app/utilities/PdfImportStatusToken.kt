/*
 * Gson type token describing PdfImportStatus for typed deserialization.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PdfImportStatus

class PdfImportStatusToken : TypeToken<PdfImportStatus>()
