package com.dorderio.app.utilities

import analytics.Analytics
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.flyers.R
import utils.callerId

/**
 * The free download of an imported PDF, for sharing the app (offered while free PDF downloads
 * are on, "argReason" telling what is downloaded): the user shares the app's store page with
 * someone, and the download waiting as the item ("item", see extensions.setItemId) goes on
 * ("cmdUseCreditOnItem" with that number, as after using a credit). Declining cancels it
 * ("cmdUseCreditCancelled").
 */
class ShareYourLove : DialogScreenFragment() {

    private val itemId: Int
        get() = callerId.toInt()

    override fun getDialogTag(): String = DialogScreen.SHARE_YOUR_LOVE.name

    override fun getDialogTitleRes(): Int = R.string.share_your_love

    override val layoutResource: Int
        get() = R.layout.dialog_setup_message

    override fun setUpContent(savedInstanceState: Bundle?) {
        view?.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.share_this_app_to_download_your_pdf_for_free)
    }

    override fun configureBuilder(db: AlertDialog.Builder) {
        db.setPositiveButton(R.string.share) { _, _ -> share() }
        db.setNegativeButton(android.R.string.cancel) { _, _ -> Event("cmdUseCreditCancelled", number = itemId).post(0L) }
    }

    /** Offers the app's store page to share, then lets the download go on */
    private fun share() {
        val activity = activity ?: return
        val link = "https://play.google.com/store/apps/details?id=${activity.packageName}"
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
            .putExtra(Intent.EXTRA_TEXT, link)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)))

        Analytics.track("Shared app", mapOf("for" to arguments?.getString("argReason")))
        Event("cmdUseCreditOnItem", null, itemId).post(0L)
    }
}
