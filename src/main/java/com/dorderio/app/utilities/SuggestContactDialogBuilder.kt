package com.dorderio.app.utilities

import dialog.DialogBuilder
import com.dorderio.app.utilities.SuggestContactNoOp as SuggestContactOkHandler
import com.dorderio.app.utilities.SuggestContactContactClick as SuggestContactClickListener
import com.dorderio.flyers.R
import resources.getString as formatString
import config.AppInfo as AppInfoProvider

/**
 * Usable wherever a (DialogBuilder) -> Unit is expected; onContactClick is only wrapped in
 * SuggestContactClickListener here, never called directly.
 */
class SuggestContactDialogBuilder(
    private val onContactClick: () -> Unit
) : (DialogBuilder) -> Unit {

    override fun invoke(dialogBuilder: DialogBuilder) {
        dialogBuilder.apply {
            positiveButton(android.R.string.ok, SuggestContactOkHandler)
            neutralPressed(formatString(R.string.contact_s, AppInfoProvider.contactName()), SuggestContactClickListener(onContactClick))
        }
    }
}
