package helpers

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

/** Hides the soft keyboard shown for this view's window */
fun View.hideKeyboard() {
    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(windowToken, 0)
}

/** Hides the soft keyboard of this activity's focused view, or of its window when none has focus */
fun Activity.hideKeyboard() {
    (currentFocus ?: window?.decorView)?.hideKeyboard()
}

/** Hides the soft keyboard of this fragment's view, or of its activity when it has no view */
fun Fragment.hideKeyboard() {
    val view = view

    if (view != null)
        view.hideKeyboard()
    else
        activity?.hideKeyboard()
}

/** Hides the soft keyboard of [view], or of this context's activity when [view] is null */
fun Context.hideKeyboard(view: View?) {
    if (view != null)
        view.hideKeyboard()
    else
        findActivity()?.hideKeyboard()
}

/** [View.hideKeyboard] of a view that may be null */
@JvmName("hideKeyboardOfView")
fun hideKeyboard(view: View?) {
    view?.hideKeyboard()
}

/** [Activity.hideKeyboard] of an activity that may be null */
@JvmName("hideKeyboardOfActivity")
fun hideKeyboard(activity: Activity?) {
    activity?.hideKeyboard()
}

/** [Context.hideKeyboard] of a context that may be null */
@JvmName("hideKeyboardOfContext")
fun hideKeyboard(context: Context?, view: View?) {
    context?.hideKeyboard(view)
}
