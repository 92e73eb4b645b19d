/*
 * Background task that loads a font file into a Typeface, then switches to the UI thread to
 * continue the import. The UI step runs only if the activity's dismissDialog returns true. A file
 * that fails to load, or loads as the default typeface, gets a toast. A "ttf" extension goes
 * straight to the rights-and-upload step, and any other extension first asks the user to confirm
 * the file is a font.
 */
package com.dorderio.app.utilities

import android.graphics.Typeface
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert as createAlertBuilderWithTitle
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptions
import com.dorderio.flyers.R
import logging.logError
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class TtfImportCallback(
    private val handler: TtfHandler,
    private val file: File,
    private val extension: String
) : (AnkoAsyncContext<ToolbarActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<ToolbarActivity>) {
        // Any throwable is logged and turned into null, so the UI step always runs.
        val font = try {
            Typeface.createFromFile(file)
        } catch (e: Throwable) {
            logError(e)
            null
        }

        it.uiThread { activity ->
            if (activity.dismissDialog()) {
                if (font == null || font == Typeface.DEFAULT)
                    activity.showContextToastRes(R.string.please_select_a_ttf_file)
                else if (extension == "ttf")
                    activity.askForFontRightsAndUpload(file, handler.extras)
                else {
                    activity.createAlertBuilderWithTitle(R.string.is_this_really_a_font_q, R.string.attention) {
                        positiveButton(R.string.yes) {
                            activity.askForFontRightsAndUpload(file, handler.extras)
                        }

                        negativeButton(R.string.no) {
                            // Declining reopens the TTF picker so the user can choose again.
                            activity.requestTtfFile()
                        }
                    }.showDialogWithContentDescriptions()
                }
            }
        }
    }
}
