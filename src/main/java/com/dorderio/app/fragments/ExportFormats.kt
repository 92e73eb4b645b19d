package com.dorderio.app.fragments

import com.dorderio.app.network.Format

/** The MIME type of a file of this format, as apps that take it announce it */
val Format.mimeType: String
    get() = when (this) {
        Format.JPG -> "image/jpeg"
        Format.PNG -> "image/png"
        Format.PDF -> "application/pdf"
        Format.DOC -> "application/msword"
        Format.MP4 -> "video/mp4"
    }
