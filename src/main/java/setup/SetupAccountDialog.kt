package setup

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.tour.AccountSetupBase
import com.dorderio.core.activity.ToolbarActivity
import androidx.appcompat.app.AlertDialog
import com.dorderio.flyers.R
import screens.BaseFragment
import screens.helpers.attach

/**
 * A step of the account setup shown as a dialog (SETUP_… of DialogScreen): it goes on to the next
 * step through [AccountSetupBase.showDialog], which the main screen shows, and shows its progress
 * while it saves the user's answer.
 */
abstract class SetupAccountDialog : BaseFragment(), AccountSetupBase {

    override val fragment: Fragment?
        get() = this

    override val toolbarActivity: ToolbarActivity?
        get() = activity as? ToolbarActivity

    override val isSetupEnabled: Boolean
        get() = true

    /**
     * The number of this step among the numbered steps of the setup (1 up to [SETUP_STEP_COUNT]),
     * which [setUpScreen] shows as "Step 1 of 2"; 0 for a dialog outside them
     */
    open val step: Int
        get() = position

    /** Same as [step] */
    open val position: Int
        get() = pageCount

    /** Same as [step] */
    open val pageCount: Int
        get() = 0

    /** True while the step saves the user's answer: its progress shows */
    open fun isLoading(): Boolean = progressVisibility == View.VISIBLE

    /**
     * Readies the step's dialog once its views exist ([attach]) and titles it with the step's
     * number ("Step 1 of 2") when it has one
     */
    fun setUpScreen() {
        attach(this)
        if (step > 0)
            (dialog as? AlertDialog)?.setTitle(getString(R.string.step_d1_of_d2, step, SETUP_STEP_COUNT))
    }

    override fun setLoading(active: Boolean) = setProgressBarVisibility(if (active) View.VISIBLE else View.GONE)

    /** Goes on to the step [dialogScreen]; this step closes */
    override fun showDialog(dialogScreen: DialogScreen, viaDialogOnStart: Boolean) {
        super.showDialog(dialogScreen, viaDialogOnStart)
        dismiss()
    }

    /** The setup is over: the dialog closes */
    override fun onSetupComplete() = dismiss()

    /** Shows or hides the progress of the step */
    fun setProgressBarVisibility(visibility: Int) = setProgressVisibility(visibility)
}

/** The number of numbered steps of the setup: what the user uses the app for, then their leads */
const val SETUP_STEP_COUNT = 2
