/*
 * Negative-button handler: it reloads the page, then deletes the page's stored version file and
 * removes the preference that records the latest stored version for that page id.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import common.remove
import com.dorderio.app.utilities.prefs
import logging.Logger2 as Logger

class RestoreHistoryVersionDiscardAction(val outer: RestoreHistoryVersionDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        Logger.info("User requested to discard version ${outer.outer.outer.version}")

        outer.outer.outer.activity.loadPage(outer.outer.outer.page, true)
        outer.outer.outer.page.versionFile.delete()
        prefs.remove("prefsKeyLatestVersionStoredForId_${outer.outer.outer.page.id}")
    }
}
