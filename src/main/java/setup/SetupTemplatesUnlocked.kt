package setup

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.tour.SetupTemplatesUnlockedFetchCredit1
import com.dorderio.app.utilities.CREDIT_KEY
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.userPrefs
import com.dorderio.flyers.R
import common.getInt

/**
 * Shown once the account setup is done (queued for the next start by the last step): the
 * templates the setup unlocked, which the server adds to the user's credit. The credit is read
 * again; the difference to the balance kept before is what was given ([give]), else an error
 * shows ([error]).
 */
class SetupTemplatesUnlocked : SetupAccountDialog() {

    override val screen = DialogScreen.SETUP_TEMPLATES_UNLOCKED

    override val layoutId: Int
        get() = R.layout.dialog_setup_message

    override fun setupButtons(db: AlertDialog.Builder) {
        db.setPositiveButton(android.R.string.ok) { _, _ -> }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Shown now: not again on the next start
        prefs.edit().remove("prefsKeySetupDialogOnStart").apply()

        view?.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.setup_done_title)
        setProgressVisibility(View.VISIBLE)

        val before = userPrefs().getInt(CREDIT_KEY)
        activity.fetchCredit { credit ->
            setProgressVisibility(View.GONE)
            SetupTemplatesUnlockedFetchCredit1(this)(credit?.let { (it - before).coerceAtLeast(0) })
        }
    }

    /** Tells how many templates the setup unlocked */
    fun give(diff: Int) {
        view?.findViewById<TextView>(R.id.tvMessage)?.text =
            resources.getQuantityString(R.plurals.p_d_premium_templates_unlocked, diff, diff)
    }

    /** Tells that the templates could not be checked */
    fun error() {
        view?.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.we_could_not_process_your_request_at_this_time)
    }
}
