/*
 * Sends a member's invite link through a plain-text ACTION_SEND intent started from the activity.
 * The subject comes from a string resource adjusted to the app flavor, and the body is the invite
 * link. The member's email is added as recipient only when it is known.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.content.Intent
import resources.getString as stringRes
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.isMainAppFlavor
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.flyers.R

class ShareInviteClickCallback(private val action: OnItemClickAction) : (DialogInterface) -> Unit {
    override fun invoke(p: DialogInterface) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"

        val defaultSubject = stringRes(R.string.your_invitation_to_join_dorderio)

        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            if (!isMainAppFlavor)
                defaultSubject.replace(
                    "Graphixo",
                    when {
                        isPdfFlavor -> stringRes(R.string.app_pdf_editor)
                        isFlyrVideoApp -> stringRes(R.string.app_video_editor)
                        else -> "Graphixo"
                    },
                    true
                )
            else
                defaultSubject
        )

        intent.putExtra(Intent.EXTRA_TEXT, action.item.inviteLink)

        if (action.item.email != null)
            // EXTRA_EMAIL takes a String array, so the single address is wrapped.
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(action.item.email))

        action.activity.startActivity(intent)
    }
}
