package base

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment

/**
 * Whether the screen of [source] (an activity, a fragment, a view or a context) keeps the light
 * theme even while the app shows the dark one: its activity set its own night mode to "no".
 */
fun isDarkThemeExempt(source: Any?): Boolean {
    var context: Context? = when (source) {
        is Fragment -> source.activity
        is View -> source.context
        is Context -> source
        else -> null
    }
    while (context != null && context !is AppCompatActivity)
        context = (context as? ContextWrapper)?.baseContext
    return (context as? AppCompatActivity)?.delegate?.localNightMode == AppCompatDelegate.MODE_NIGHT_NO
}
