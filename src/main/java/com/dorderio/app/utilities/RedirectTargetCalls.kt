package com.dorderio.app.utilities

import android.content.Context

/**
 * [RedirectTarget.go] to [id] with [action], the id logged as given. A [resume]d redirect goes on
 * at once, as one from the editor does (the editor has already agreed to close); else an open
 * editor is first asked to close and go there itself.
 */
fun RedirectTarget.goWithDefaults(context: Context, id: String? = null, action: String? = null, resume: Boolean = false) =
    go(context, id, action, fromEditor = resume)
