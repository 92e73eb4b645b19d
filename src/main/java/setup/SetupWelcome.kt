package setup

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.getUserFirstName
import com.dorderio.flyers.R

/**
 * The first step of the account setup: a welcome for the user, by name, and what the setup does.
 * Next goes on to the user type (SETUP_USER_TYPE).
 */
class SetupWelcome : SetupAccountDialog() {

    override val screen = DialogScreen.SETUP_WELCOME

    override val layoutId: Int
        get() = R.layout.dialog_setup_message

    override fun setupButtons(db: AlertDialog.Builder) {
        db.setPositiveButton(R.string.next) { _, _ -> showDialog(DialogScreen.SETUP_USER_TYPE) }
        db.setNegativeButton(R.string.skip) { _, _ -> proceedWithSetup() }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        val root = view ?: return
        root.findViewById<TextView>(R.id.tvTitle)?.text = getString(R.string.welcome_s_split_lines, getUserFirstName())
        root.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.setup_welcome_message)
    }
}
