package setup

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.tour.RateAppOptionSelected
import com.dorderio.app.fragments.tour.RateAppPerformanceDialogBuilder
import com.dorderio.app.utilities.openStoreListing
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.alert
import com.dorderio.core.util.createSelectorAlertBuilder
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R

/**
 * The app's rating (the drawer's "Rate"): a user who likes the app rates it in the store; one who
 * doesn't says what should get better (fix crashes, make it faster, add content), which opens the
 * feedback form for it ([RateAppOptionSelected]); the app's log goes with a report of errors when
 * [includeLog].
 */
class RateApp : DialogScreenFragment() {

    /** Whether the app's log goes with the feedback ("argIncludeLog", true when not given) */
    val includeLog: Boolean
        get() = arguments?.getBoolean("argIncludeLog", true) ?: true

    /** What the user can ask to get better, as string resources */
    private val options = listOf(R.string.fix_crashes_or_errors, R.string.make_it_faster, R.string.add_more_content)

    override fun getDialogTag(): String = DialogScreen.RATE_APP.name

    override fun getDialogTitle(): CharSequence? = getString(R.string.rate_s, getString(R.string.app_name))

    override val layoutResource: Int
        get() = R.layout.dialog_setup_message

    override fun setUpContent(savedInstanceState: Bundle?) {
        view?.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.rate_us_5_stars_and_share_this_app)
    }

    override fun configureBuilder(db: AlertDialog.Builder) {
        db.setPositiveButton(R.string.rate_now) { _, _ -> activity?.openStoreListing() }
        db.setNeutralButton(R.string.not_really) { _, _ -> askWhatToImprove() }
        db.setNegativeButton(R.string.later) { _, _ -> }
    }

    /** Lists what can get better; the choice goes to [RateAppOptionSelected] */
    private fun askWhatToImprove() {
        val activity = activity ?: return
        val performance = activity.alert(R.string.we_are_working_on_making_the_app_faster) {
            RateAppPerformanceDialogBuilder(this)
        } ?: return
        val select = RateAppOptionSelected(this, options, activity, performance)
        activity.createSelectorAlertBuilder(
            activity.getString(R.string.please_explain_what_we_can_do_to_improve_your_experience),
            options.map { activity.getString(it) }
        ) { which -> select(which) }.showWithContentDescriptions()
    }
}
