/*
 * Fetches a file off the UI thread through a FileFromIntentLookup. It then hands the file and
 * document name to the callback on the UI thread.
 */
package com.dorderio.core.util

import android.content.Context
import logging.logException as report
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import resources.R
import java.io.File
import com.dorderio.core.util.iToast as showContextToastRes

class FileFromAsyncTask(
        private val context: Context, private val getFile: FileFromIntentLookup,
        private val asyncCallback: (File?, String?) -> Unit,
        private val fullStackTraceException: Exception
) : (AnkoAsyncContext<Context>) -> Unit {
    override operator fun invoke(asyncContext: AnkoAsyncContext<Context>) {
        val (file, documentName) = getFile()

        asyncContext.uiThread {
            try {
                asyncCallback(file, documentName)
            } catch (e: Throwable) {
                // If the callback throws, the error becomes the cause of the exception the caller
                // prepared, and that exception is reported. A toast is shown and the callback runs
                // again with nulls.
                fullStackTraceException.initCause(e)
                fullStackTraceException.report()

                context.showContextToastRes(R.string.terrible_failure)
                asyncCallback(null, null)
            }
        }
    }
}
