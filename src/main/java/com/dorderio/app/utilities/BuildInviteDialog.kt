/*
 * Adds an invite button and a standard cancel button to a supplied dialog builder.
 */
package com.dorderio.app.utilities

import com.dorderio.flyers.R
import dialog.DialogBuilder

object BuildInviteDialog : (DialogBuilder) -> Unit {
    override fun invoke(builder: DialogBuilder) {
        builder.setPositiveButton(R.string.invite) {
        }
        builder.setNegativeButton(android.R.string.cancel) {
        }
    }

}
