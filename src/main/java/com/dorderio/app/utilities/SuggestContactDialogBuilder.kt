package com.dorderio.app.utilities

import dialog.DialogBuilder as a_2
import c7.a
import c7.b
import com.dorderio.app.utilities.SuggestContactNoOp as SuggestContactOkHandler
import com.dorderio.app.utilities.SuggestContactContactClick as SuggestContactClickListener
import com.dorderio.flyers.R
import resources.getString as formatString
import config.AppInfo as AppInfoProvider

/**
 * Usable wherever a (a_2) -> Unit is expected; onContactClick is only wrapped in
 * SuggestContactClickListener here, never called directly.
 */
class SuggestContactDialogBuilder(
    private val onContactClick: () -> Unit
) : (a_2) -> Unit {

    override fun invoke(dialogBuilder: a_2) {
        dialogBuilder.apply {
            b(android.R.string.ok, SuggestContactOkHandler)
            a(formatString(R.string.contact_s, AppInfoProvider.contactName()), SuggestContactClickListener(onContactClick))
        }
    }
}
