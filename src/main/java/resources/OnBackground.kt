package resources

import android.content.Context
import androidx.annotation.ColorInt

/** The colour of text and icons on the background of this context's theme; see [foregroundColor]. */
@get:ColorInt
val Context.onBackground: Int
    get() = foregroundColor(this)
