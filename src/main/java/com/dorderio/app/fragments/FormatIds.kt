package com.dorderio.app.fragments

import com.dorderio.app.model.AccountInfo

/**
 * The format's id as the server numbers it (the model keeps it as text, since the app's own
 * sections have names for ids); 0 for a format without a numeric id, as the template lists treat
 * "no particular format".
 */
val AccountInfo.numericId: Long
    get() = id.toLongOrNull() ?: 0L
