package dialog

import androidx.fragment.app.DialogFragment
import screens.helpers.attach

/** What the dialogs of the setup share */
object FragmentHelper {
    /** Readies the dialog of [fragment] once its views exist ([attach]) */
    fun initialize(fragment: DialogFragment) = attach(fragment)
}
