package com.dorderio.app.model

import android.app.Activity
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.activity.startScreen
import com.dorderio.flyers.R
import org.jetbrains.anko.startActivity

/**
 * The steps that earn the user free credits: starting and finishing the account setup, and
 * validating the e-mail address. Which of them the user can still earn, and for how many credits,
 * is the set of [AvailableAction]s.
 */
enum class Incentive(private val defaultAmount: Int, val buttonText: Int) {
    SETUP_START(0, R.string.set_up_account),
    SETUP(3, R.string.set_up_account),
    SETUP_FINISH(0, R.string.set_up_account),
    VALIDATE(5, R.string.validate_email);

    /** The credits the step earns. */
    val amount: Int
        get() = AvailableAction.forIncentive(this)?.credits ?: defaultAmount

    val value: Int get() = amount

    /** Starts the step for the user from [activity]: the e-mail validation dialog, or the account setup. */
    fun claim(activity: Activity) {
        if (this == VALIDATE) (activity as? ToolbarActivity)?.startScreen(DialogScreen.SETUP_EMAIL_VALIDATION)
        else activity.startActivity<AccountSetupActivity>()
    }

    fun perform(activity: Activity) = claim(activity)

    companion object {
        /** The step the user can earn credits with next, or null when there is none. */
        fun available(): Incentive? = values().firstOrNull { it.amount > 0 && AvailableAction.isOpen(it) }

        /** The step the user has started but not finished, or null. */
        fun current(): Incentive? = values().firstOrNull { AvailableAction.isStarted(it) && AvailableAction.isOpen(it) }
    }
}

/** Credits the user for the step. */
fun Incentive.award() = AvailableAction.complete(this)

/** Handles a step the server reports as done (such as the e-mail being validated). */
fun handleIncentive(incentive: Incentive) = incentive.award()

/** Records that the user has done the step, as in `Incentive.SETUP_START()`. */
operator fun Incentive.invoke() = AvailableAction.fire(this)
