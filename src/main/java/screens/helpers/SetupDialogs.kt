package screens.helpers

import android.view.WindowManager
import androidx.fragment.app.DialogFragment

/**
 * Readies the dialog of a setup step once its views exist: the step closes only through its own
 * buttons (a tap beside it does nothing), and its window makes room for the keyboard, so that the
 * fields being typed in stay in sight.
 */
fun attach(step: DialogFragment) {
    val dialog = step.dialog ?: return
    dialog.setCanceledOnTouchOutside(false)
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
}
