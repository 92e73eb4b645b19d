package screens

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogFragmentBase
import com.dorderio.flyers.R
import common.DialogFactory
import config.AddressRules

/**
 * A dialog of the setup that edits the user's brand kit or details (SETUP_PLACEHOLDERS_… of
 * [DialogScreen]). The dialogs name their parts differently; the names of one thing lead to each
 * other, so the dialog reads an override of any:
 * - the dialog it is: [screen], [dialogScreen], [symbol];
 * - its buttons: [setupButtons], [setupDialog], [initButtons], [setUpDialogBuilder];
 * - the alert once shown (to take over the buttons' taps): [onDialogCreated], [attachSubmitClick],
 *   [onDialogShown], [onShowDialog];
 * - its progress ("progressMain" of the layout): [progressVisibility], [setMainProgressVisibility],
 *   [applyProgressVisibility], [loadingIndicator], [r2cBackend].
 */
abstract class BaseFragment : DialogFragmentBase() {

    override val screen: DialogFactory
        get() = dialogScreen

    /** Same as [screen] */
    open val dialogScreen: DialogFactory
        get() = symbol

    /** Same as [screen]; a dialog names itself by one of the three */
    open val symbol: DialogFactory
        get() = throw IllegalStateException("${javaClass.simpleName} names no dialog screen")

    override fun setupButtons(db: AlertDialog.Builder) {
        super.setupButtons(db)
        setupDialog(db)
    }

    /** Adds the alert's buttons; see [setupButtons] */
    open fun setupDialog(db: AlertDialog.Builder) {
        initButtons(db)
    }

    /** Same as [setupDialog] */
    open fun initButtons(db: AlertDialog.Builder) {
        setUpDialogBuilder(db)
    }

    /** Same as [setupDialog] */
    open fun setUpDialogBuilder(db: AlertDialog.Builder) {}

    override fun onDialogCreated(dialog: AlertDialog) {
        super.onDialogCreated(dialog)
        attachSubmitClick(dialog)
    }

    /** The alert [d] was shown: its buttons can be given their own taps; see [onDialogCreated] */
    open fun attachSubmitClick(d: AlertDialog) {
        onDialogShown(d)
    }

    /** Same as [attachSubmitClick] */
    open fun onDialogShown(d: AlertDialog) {
        onShowDialog(d)
    }

    /** Same as [attachSubmitClick] */
    open fun onShowDialog(dialog: AlertDialog) {}

    /** The setup flow this dialog is part of: its dialogs in the order they follow each other */
    open val flow: List<DialogFactory>
        get() = AddressRules.AppInfoProvider.settings()

    /** This dialog is done: it closes, and the dialog after it in [flow] shows, if there is one */
    fun next() {
        val host = activity as? ToolbarActivity
        val following = flow.dropWhile { it.name != screen.name }.drop(1).firstOrNull()
        dismiss()
        if (following != null)
            host?.showDialog(following)
    }

    /**
     * The dialogs still to come in the setup flow this dialog is part of ([requestKey]) are now
     * [flow]: a dialog whose answers the later ones depend on may drop what it keeps of them.
     */
    open fun onFlowUpdated(requestKey: Int, flow: List<DialogScreen>) {}

    /** The dialog's views are gone: what refers to them is let go (a subclass calls it from onDestroyView) */
    open fun onViewDestroyed() {}

    /** Drops what the dialog keeps of its views (a cache of them); runs once they are gone */
    open fun clearViews() {}

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /** The visibility of the dialog's progress ("progressMain"); [View.GONE] when it has none */
    var progressVisibility: Int
        get() = view?.findViewById<View>(R.id.progressMain)?.visibility ?: View.GONE
        @JvmName("assignProgressVisibility")
        set(value) = setProgressVisibility(value)

    /** Shows ([View.VISIBLE]) or hides the dialog's progress; see [progressVisibility] */
    fun setMainProgressVisibility(visibility: Int) = setProgressVisibility(visibility)

    /** Same as [setMainProgressVisibility] */
    fun applyProgressVisibility(visibility: Int) = setProgressVisibility(visibility)

    /** Same as [setMainProgressVisibility] */
    fun loadingIndicator(visibility: Int) = setProgressVisibility(visibility)

    /** Same as [setMainProgressVisibility] */
    fun r2cBackend(visibility: Int) = setProgressVisibility(visibility)
}
