package com.dorderio.core.util

import androidx.fragment.app.Fragment
import dialogs.FilePicker
import extensions.args

/*
 * The arguments of the file picker (dialogs.FilePicker), for callers that hold it as the plain
 * screen DialogScreen.FILE_PICKER creates.
 */

/** The type of file to pick, such as "application/pdf" ([FilePicker.setMimeType]) */
fun Fragment.setMimeType(mimeType: String) {
    args.putString(FilePicker.ARG_MIME_TYPE, mimeType)
}

/** The picker's title ([FilePicker.setDialogTitle]) */
fun Fragment.setPickerTitle(title: String) {
    args.putString(FilePicker.ARG_TITLE, title)
}

/** The number the picked file goes back with: the hash code of the screen that asks ([FilePicker.setRequestId]) */
fun Fragment.setRequestId(requestId: Int) {
    args.putInt(FilePicker.ARG_REQUEST_ID, requestId)
}
