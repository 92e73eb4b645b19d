package com.dorderio.app.network

import android.content.Context
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import config.ConfigLoader
import logging.Logger2
import java.io.File
import java.io.IOException

/*
 * Checks the file services make through the logger's name (`Logger2.readPageCount(…)`,
 * `Logger.isProduction(…)`); they live here, beside their callers.
 */

/**
 * True while the app talks to the production servers, where the services' logs leave out the
 * files' online addresses; see [ConfigLoader.isProduction].
 */
@Suppress("UnusedReceiverParameter", "UNUSED_PARAMETER")
fun Logger2.isProduction(context: Context): Boolean = ConfigLoader.isProduction

/**
 * Android's renderer of the PDF [descriptor], opened with [password] when one is given (from
 * Android 15 on; before, a protected PDF can't be opened here).
 */
fun pdfRenderer(descriptor: ParcelFileDescriptor, password: String): PdfRenderer =
    if (password.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        PdfRenderer(descriptor, LoadParams.Builder().setPassword(password).build())
    else
        PdfRenderer(descriptor)

/**
 * The number of pages of the PDF [file], opened with [password] ([pdfRenderer]): -1 when the PDF
 * needs a password (or the one given is wrong), -2 when the file can't be read as a PDF.
 */
@Suppress("UnusedReceiverParameter", "UNUSED_PARAMETER")
fun Logger2.readPageCount(context: Context, file: File, password: String): Int = try {
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        val renderer = pdfRenderer(descriptor, password)

        try {
            renderer.pageCount
        } finally {
            renderer.close()
        }
    }
} catch (e: SecurityException) {
    Logger2.d("PDF ${file.name} needs a password")
    -1
} catch (e: IOException) {
    Logger2.w(e)
    -2
} catch (e: IllegalArgumentException) {
    Logger2.w(e)
    -2
}
