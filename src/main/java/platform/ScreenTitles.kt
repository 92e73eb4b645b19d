package platform

import androidx.fragment.app.Fragment
import extensions.withArguments

/** Names the screen [title] in its arguments ("argTitle", which the dialog screens show as their title). */
fun Fragment.setScreenTitle(title: String) {
    withArguments("argTitle" to title)
}
