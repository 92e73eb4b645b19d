package com.dorderio.app.model

import com.dorderio.app.network.Format
import com.google.gson.annotations.SerializedName

/**
 * What to do with an exported design once its download finishes, stored as JSON under
 * "prefsKeyShareAfterDownload_<download id>": the design and pages exported, the app to share the
 * file to (null to just open it), the file format and whether it comes zipped.
 */
class ShareInfo(
    @SerializedName("template") val template: Project,
    /** Indices of the exported pages. */
    @SerializedName("pages") val pages: List<Int>,
    @SerializedName("package_name") val packageName: String?,
    @SerializedName("format") val format: Format,
    @SerializedName("zip") val isZip: Boolean = false,
    /** Whether the app unpacks the zip to share its files one by one. */
    @SerializedName("unzip") val shouldUnzip: Boolean = false,
    /** Set when the file is the print-ready PDF of this order. */
    @SerializedName("print_order") val printOrder: PrintOrder? = null
)
