package com.dorderio.app.utilities

import android.graphics.Typeface
import c7.b
import c7.b_2
import c7.e
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert as createAlertBuilderWithTitle
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptions
import com.dorderio.flyers.R
import logging.logError
import java.io.File

class TtfImportCallback(
    private val handler: TtfHandler,
    private val file: File,
    private val extension: String
) : (b_2<ToolbarActivity>) -> Unit {
    override fun invoke(it: b_2<ToolbarActivity>) {
        // Loading the file is the font check; any throw counts as not a font.
        val font = try {
            Typeface.createFromFile(file)
        } catch (e: Throwable) {
            logError(e)
            null
        }

        it.b { activity ->
            if (activity.dismissDialog()) {
                // A file that only loads as the default typeface is treated as unreadable.
                if (font == null || font == Typeface.DEFAULT)
                    activity.showContextToastRes(R.string.please_select_a_ttf_file)
                else if (extension == "ttf")
                    activity.askForFontRightsAndUpload(file, handler.extras)
                else {
                    activity.createAlertBuilderWithTitle(R.string.is_this_really_a_font_q, R.string.attention) {
                        b(R.string.yes) {
                            activity.askForFontRightsAndUpload(file, handler.extras)
                        }

                        e(R.string.no) {
                            activity.requestTtfFile()
                        }
                    }.showDialogWithContentDescriptions()
                }
            }
        }
    }
}
