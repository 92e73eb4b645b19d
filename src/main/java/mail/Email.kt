package mail

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import logging.logWarning

/**
 * Lets the user send an e-mail to [to] with [subject] and [text] filled in, through the e-mail app
 * they pick (the way to reach support when the app's own channels fail).
 */
fun Context.sendEmail(to: String, subject: String, text: String) {
    val email = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, text)

    val chooser = Intent.createChooser(email, subject)
    if (this !is Activity)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    try {
        startActivity(chooser)
    } catch (e: ActivityNotFoundException) {
        logWarning("No e-mail app to write to $to")
    }
}
