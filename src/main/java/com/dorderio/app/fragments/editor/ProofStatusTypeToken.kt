/*
 * Gives Gson the PdfImportStatus type for restoring the saved STATUS entry.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PdfImportStatus

class ProofStatusTypeToken : TypeToken<PdfImportStatus>()
