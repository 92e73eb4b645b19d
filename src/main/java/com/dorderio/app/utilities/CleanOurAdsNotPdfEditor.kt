package com.dorderio.app.utilities

import com.dorderio.app.model.AdItem

/**
 * Any com.dorderio. package except the PDF_EDITOR app; a null package is excluded.
 */
val CleanOurAdsNotPdfEditor = { it: AdItem ->
  (it.packageName?.startsWith("com.dorderio.") ?: false) && it.app != App.PDF_EDITOR
}
