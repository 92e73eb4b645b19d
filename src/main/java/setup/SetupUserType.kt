package setup

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.tour.SetupUserTypeSubmit1
import com.dorderio.app.fragments.tour.SetupUserTypeSubmit2
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.iToast
import com.dorderio.core.util.nameLowerCase
import com.dorderio.flyers.R
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * The account setup's question what the app is used for ([UserType]: for oneself, one's
 * business, one's employer, clients or a non-profit). The answer is saved on the user's record
 * ("dorderio_general_use"); then the setup goes on to the projects (for oneself) or to the
 * business ([SetupUserTypeSubmit2]).
 */
class SetupUserType : SetupAccountDialog() {

    override val screen = DialogScreen.SETUP_USER_TYPE

    override val layoutId: Int
        get() = R.layout.fragment_setup_user_type

    /** The buttons of the types, in the order of [UserType] */
    private val typeButtons = intArrayOf(R.id.rbPersonal, R.id.rbBusiness, R.id.rbEmployer, R.id.rbClients, R.id.rbNonprofit)

    private val group: MaterialButtonToggleGroup?
        get() = view?.findViewById(R.id.rgUserType)

    override fun setupButtons(db: AlertDialog.Builder) {
        // The real handler is set once the dialog shows, so that Next keeps it open without an answer
        db.setPositiveButton(R.string.next) { _, _ -> }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        val stored = Cache.userDetails?.get("dorderio_general_use")?.firstOrNull()
        val type = UserType.values().firstOrNull { it.nameLowerCase == stored }
        if (type != null)
            group?.check(typeButtons[type.ordinal])
    }

    override fun onDialogCreated(dialog: AlertDialog) {
        super.onDialogCreated(dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { submit() }
    }

    private fun submit() {
        val checked = group?.checkedButtonId ?: View.NO_ID
        val selection = UserType.values().getOrNull(typeButtons.indexOf(checked))
        if (selection == null) {
            iToast(R.string.please_select_at_least_one_option)
            return
        }
        if (view?.findViewById<View>(R.id.progressMain)?.visibility == View.VISIBLE)
            return

        setProgressBarVisibility(View.VISIBLE)
        activity?.updateUserDetails(
            "dorderio_general_use" to selection.nameLowerCase,
            success = SetupUserTypeSubmit1(this),
            completion = { SetupUserTypeSubmit2(this, selection)() }
        )
    }
}
