/*
 * Pro edit needs a non-raw PDF and either isPdfFlavor or a PDF project combined with hasProAccess.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.isPdfFlavor
import org.json.JSONObject

val PRO_EDIT: Project.(JSONObject, Boolean) -> Boolean by lazy { { _, _ -> (isPdfFlavor || (isPdf && hasProAccess)) && isNotRawPdf } }
