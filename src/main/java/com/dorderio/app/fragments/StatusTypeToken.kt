/*
 * Gson type token that captures the PdfImportStatus type for deserialization.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PdfImportStatus

class StatusTypeToken : TypeToken<PdfImportStatus>()
