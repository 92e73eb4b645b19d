/*
 * Defines the shared contract for setup steps. Implementers supply their fragment, toolbar
 * activity, enable flag, loading toggle and completion hook. The default methods use these to show
 * dialogs and screens and to finish the setup, and proceedWithSetup first sends the user details
 * when a language code is pending.
 */
package com.dorderio.app.fragments.tour

import androidx.fragment.app.Fragment
import common.getString
import common.put as putBoolean
import common.put as putString
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.Transition
import com.dorderio.flyers.R
import de.greenrobot.event.EventBus
import extensions.isActive

interface AccountSetupBase {

    val fragment: Fragment?

    val toolbarActivity: ToolbarActivity?

    val isSetupEnabled: Boolean

    /** Whether the step's answer is complete, so that the setup may go on to the next step */
    val isNextEnabled: Boolean
        get() = true

    fun setLoading(active: Boolean)

    fun onSetupComplete()
    
    fun showDialog(dialogScreen: DialogScreen, viaDialogOnStart: Boolean = false) {
        setLoading(false)

        if (viaDialogOnStart)
            prefs.putString("prefsKeySetupDialogOnStart", dialogScreen.name)

        // With viaDialogOnStart the dialog is posted even if the fragment is null or inactive;
        // otherwise a null or inactive fragment means nothing is posted.
        if (viaDialogOnStart || fragment?.isActive() == true)
            EventBus.getDefault().post(dialogScreen)
    }

    fun showScreen(screen: Screen, viaDialogOnStart: Boolean = false) {
        // A dialog-on-start screen slides in from the left and is not added to the back stack; any
        // other screen uses RIGHT and is added.
        toolbarActivity?.showScreenFactory(screen, R.id.container, if (viaDialogOnStart) Transition.LEFT else Transition.RIGHT, addToBackStack = !viaDialogOnStart)
    }

    fun proceedWithSetup() {
        // The flag is cleared before the early return, so it is reset even when setup is disabled.
        prefs.putBoolean("prefsKeyNew", false)

        // A null fragment does not stop here, because null == false is false.
        if (!isSetupEnabled || fragment?.isActive() == false)
            return

        if (prefs.getString("prefsKeyPendingLanguageCode").isNotEmpty())
            // Here onSetupComplete is passed only as the error callback; the success path is left
            // to updateUserDetails.
            toolbarActivity?.updateUserDetails(
                onError = { onSetupComplete(); true }
            )
        else
            onSetupComplete()
    }
}
