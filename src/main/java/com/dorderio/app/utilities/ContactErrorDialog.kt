/*
 * Fills a DialogBuilder with two buttons. The positive one is labelled with the contact_s string
 * formatted with the app name, and it runs the caller's contact action. The other is the stock
 * cancel button, which does nothing.
 */
package com.dorderio.app.utilities

import config.AppInfo as AppInfoProvider
import com.dorderio.flyers.R
import dialog.DialogBuilder
import resources.getString as formatStringRes

class ContactErrorDialog(
    private val onContactClick: () -> Unit
) : (DialogBuilder) -> Unit {
    override operator fun invoke(builder: DialogBuilder) {
        with(builder) {
            positiveButton(formatStringRes(R.string.contact_s, AppInfoProvider.appName()), ContactErrorContactClick(onContactClick))
            negativeButton(android.R.string.cancel, ContactErrorCancelClick)
        }
    }
}
