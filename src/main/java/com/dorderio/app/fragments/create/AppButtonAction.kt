package com.dorderio.app.fragments.create

import android.widget.TextView
import com.dorderio.app.utilities.App

/**
 * Sets [button] up for [app] ([TemplatesOverview.AppsViewHolder.setAppAction]): hidden when it is
 * this app ([sameApp]), else opening or getting [app]. A missing button is skipped.
 */
suspend fun TemplatesOverview.AppsViewHolder.setAppAction(button: TextView?, app: App, sameApp: Boolean) {
    button?.setAppAction(app, sameApp)
}
