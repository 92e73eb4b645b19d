package core

import androidx.annotation.StringRes

/** The app's string [id], formatted with [formatArgs]; see [resources.getString]. */
fun getString(@StringRes id: Int, vararg formatArgs: Any?): String = resources.getString(id, *formatArgs)
