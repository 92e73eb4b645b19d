package dialogs

import androidx.fragment.app.DialogFragment
import screens.helpers.attach

/** The dialogs of the setup steps */
object SetupScreen {

    /** What every setup dialog gets */
    object Defaults {
        /** Readies the dialog of [step] once its views exist ([attach]) */
        fun prepare(step: DialogFragment) = attach(step)
    }
}
