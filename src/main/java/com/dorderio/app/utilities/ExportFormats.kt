package com.dorderio.app.utilities

import com.dorderio.core.util.nameLowerCase

/*
 * What the PDF tools' callers read of an [ExportFormat] under their own names: the PDF worker's
 * endpoint for it, the request id and file name of its result, and whether the result comes by
 * push.
 */

/** The PDF worker's endpoint that makes this format (`splitpdfs`, `pdftoimage` …). */
val ExportFormat.requestPath: String
    get() = endpoint

/** The PDF worker's endpoint that makes this format, under which its results are remembered per source file. */
val ExportFormat.endpointForRequest: String
    get() = endpoint

/** The id of the export of the PDF at [url] in this format; see [ExportFormat.getUrl]. */
fun ExportFormat.buildUrl(url: String): String = getUrl(url)

/** The key under which what to do with the results of [sourceUrl] in this format is kept; see [buildUrl]. */
fun ExportFormat.shareKey(sourceUrl: String): String = buildUrl(sourceUrl)

/** The name of the file of [name] in this format, zipped when [zip]; see [ExportFormat.fileName]. */
fun ExportFormat.buildFileName(name: String, zip: Boolean = false): String = fileName(name, zip)

/** Whether the format makes one file of all pages (a smaller PDF, a document) rather than one per page. */
val ExportFormat.singleFile: Boolean
    get() = isExportedWithAllPages

/** The format's name in analytics events ("pdf", "small_pdf" …). */
val ExportFormat.analyticsName: String
    get() = nameLowerCase

/** What the export in this format does, as the user reads it; see [ExportFormat.getOperationText]. */
val ExportFormat.title: String
    get() = operationText

/**
 * Whether the PDF worker announces the result by push rather than in its answer: for the formats
 * that take long, when this device can receive pushes at all (else the answer carries the result).
 */
fun ExportFormat.shouldPushResult(): Boolean = pushResult && (oneSignalId ?: firebaseToken) != null
