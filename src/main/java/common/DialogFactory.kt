package common

import com.dorderio.app.model.Labeled
import com.dorderio.core.fragment.DialogScreenFragment

/** A dialog the app can show: its name and the fragment it is made of. The DialogScreen enum implements it. */
interface DialogFactory : Labeled {
    /** The dialog's constant name, such as "SETUP_WELCOME" */
    override val name: String

    /** A new fragment of the dialog */
    fun create(): DialogScreenFragment
}
