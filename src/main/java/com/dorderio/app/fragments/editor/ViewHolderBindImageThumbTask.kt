/*
 * Runs in the background to turn a base64 thumbnail into a bitmap and save it as a PNG in
 * thumbFile. It then hands the result to the UI thread: ViewHolderThumbDecoded on the normal path,
 * or ViewHolderThumbFailedOrClear if any step throws.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.dorderio.app.model.EditorElement
import java.io.File
import logging.logDebug
import logging.logException as report
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ViewHolderBindImageThumbTask(
    private val thumbnail: String,
    private val thumbFile: File,
    private val item: EditorElement,
    private val position: Int
) : (AnkoAsyncContext<Layers.ViewHolder>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<Layers.ViewHolder>) {
        try {
            // Keeps the text after the first comma, so "data:image/png;base64,AAAA" gives "AAAA";
            // with no comma, indexOf returns -1 and the whole string is used.
            val base64 = thumbnail.substring(thumbnail.indexOf(',') + 1)
            logDebug("base64 substring: $base64")
            val decodedString = Base64.decode(base64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

            // decodeByteArray returns null for bytes it cannot read; then nothing is written and
            // the UI step gets a null bitmap.
            if (bitmap != null)
                thumbFile.outputStream().use {
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, it))
                        // thumbUrl changes only when the PNG write reports success.
                        item.thumbUrl = "<data>"
                }

            it.uiThread(ViewHolderThumbDecoded(bitmap, position, item, thumbFile))
        } catch (e: Throwable) {
            report(3, e)

            // Bad base64 or a file error ends up here instead of the decoded path.
            it.uiThread(ViewHolderThumbFailedOrClear(thumbnail, position, item))
        }
    }
}
