package g

import android.view.View
import com.google.android.material.snackbar.Snackbar

/** Shows [message] in a long snackbar anchored to this view, posted to the UI thread */
fun View.longSnackbarOnUi(message: CharSequence) {
    post { Snackbar.make(this, message, Snackbar.LENGTH_LONG).show() }
}
