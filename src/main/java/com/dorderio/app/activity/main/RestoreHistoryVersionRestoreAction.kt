/*
 * Positive-button handler: it bumps the activity's history counter, sends the stored SVG to the
 * web editor's history module as a double-quoted string, and records the counter under the page's
 * preference key.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.webkit.WebView
import common.put as putInt
import com.dorderio.app.utilities.prefs
import logging.Logger2 as Logger
import com.dorderio.flyers.R
import o.AppBridge

class RestoreHistoryVersionRestoreAction(val outer: RestoreHistoryVersionDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        Logger.debug("Restoring version ${outer.outer.outer.version}")

        outer.outer.outer.activity.historyVersion++
        val webView = outer.activity.findViewById<WebView>(R.id.webView)
        AppBridge.callModuleAction(webView, "history", "restore", "\"${outer.outer.svg}\"")
        // The counter is stored after the increment, so the preference holds the bumped value; the
        // discard path removes this same key.
        prefs.putInt("prefsKeyLatestVersionStoredForId_${outer.outer.outer.page.id}", outer.outer.outer.activity.historyVersion)
    }
}
