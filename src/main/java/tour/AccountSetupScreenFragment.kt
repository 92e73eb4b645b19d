package tour

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.fragments.tour.AccountSetupBase
import com.dorderio.app.fragments.tour.isSubmitEvent
import com.dorderio.app.fragments.tour.postNextEnabled
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import extensions.isAlive

/**
 * A step of the account setup (a SETUP_… screen of AccountSetupActivity): the activity's Next
 * button submits the step's answer ([submit]) while the step is started, the step enables that
 * button while its answer is complete ([setNextEnabled]) and goes on with [showScreen]. While the
 * answer is being saved (the progress shows) the step takes no second submission ([canSubmit]).
 */
abstract class AccountSetupScreenFragment : ScreenFragment(), AccountSetupBase {

    override val fragment: Fragment?
        get() = this

    override val toolbarActivity: ToolbarActivity?
        get() = activity as? ToolbarActivity

    /** A step goes on with the setup while it is shown */
    override val isSetupEnabled: Boolean
        get() = isAlive

    /** Backs [isNextEnabled]; [setNextEnabled] sets it */
    private var nextEnabled = true

    /** Whether the answer is complete, so that the Next button is enabled ([setNextEnabled]) */
    override val isNextEnabled: Boolean
        get() = nextEnabled

    /** True while the answer is being saved: the progress shows */
    private var isSubmitting = false

    /** True when the step may save its answer: it is shown, its answer is complete and no save is running */
    val canSubmit: Boolean
        get() = isAlive && view != null && isNextEnabled && !isSubmitting

    /** Same as [canSubmit] */
    fun canFinishSetup(): Boolean = canSubmit

    /** Saves the step's answer and goes on to the next step */
    abstract fun submit()

    /** Enables the Next button of the setup when [enabled], else disables it */
    fun setNextEnabled(enabled: Boolean) {
        nextEnabled = enabled
        postNextEnabled(this, enabled)
    }

    /** Same as [setNextEnabled] */
    fun enableOnTap(enabled: Boolean) = setNextEnabled(enabled)

    /** Goes back to the previous step */
    fun returnToPrevious() = goBack()

    override fun setLoading(active: Boolean) = setProgressVisibility(if (active) View.VISIBLE else View.GONE)

    /** The last step is done: the setup activity closes */
    override fun onSetupComplete() {
        activity?.finish()
    }

    override fun setProgress(progressVisibility: Int) {
        isSubmitting = progressVisibility == View.VISIBLE
        super.setProgress(progressVisibility)
    }

    override fun onStart() {
        super.onStart()
        registerToEventBus()
        // The button shows the state of the step now shown
        postNextEnabled(this, isNextEnabled)
    }

    override fun onStop() {
        unregisterFromEventBus()
        super.onStop()
    }

    /** A tap on the Next button of the setup submits the step */
    fun onEventMainThread(event: Event) {
        if (isSubmitEvent(this, event) && canSubmit)
            submit()
    }
}
