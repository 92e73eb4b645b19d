package setup

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.flyers.R

/**
 * Tells that the user's e-mail address is validated (after SETUP_EMAIL_VALIDATION): the account
 * is complete and the templates that waited for the validation are the user's.
 */
class SetupEmailValidated : SetupAccountDialog() {

    override val screen = DialogScreen.SETUP_EMAIL_VALIDATED

    override val layoutId: Int
        get() = R.layout.dialog_setup_message

    override fun setupButtons(db: AlertDialog.Builder) {
        db.setPositiveButton(android.R.string.ok) { _, _ -> proceedWithSetup() }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        val root = view ?: return
        root.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.email_validated)
        root.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.your_email_address_is_validated)
    }
}
