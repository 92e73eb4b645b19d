package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.model.Media
import java.io.File

/**
 * The file of [photo] to upload, resized by [resizingLogic] and written as [filename]; see
 * [EditorUploader.Companion.getRightlySizedFile]. Null when it can't be read or written.
 */
fun EditorUploader.Companion.prepareResizedFile(context: Context, photo: Media, resizingLogic: EditorUploader.PhotoResizingLogic, filename: String): File? =
    getRightlySizedFile(context, photo, resizingLogic, filename)
