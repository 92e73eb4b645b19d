package intents

import android.content.Context
import mail.sendEmail as composeEmail

/** Intents the screens start through this name: the e-mail one. */
object FragmentUtils {

    /** Opens the user's e-mail app with a message [text] titled [subject] to [to]; see [mail.sendEmail]. */
    @JvmStatic
    fun sendEmail(context: Context, to: String, subject: String, text: String) = context.composeEmail(to, subject, text)
}
