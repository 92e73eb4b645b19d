@file:JvmName("CommonResourceStringsKt")

package common

import androidx.annotation.StringRes

/**
 * The string resource [id], formatted with [formatArgs] when there are any: [resources.getString],
 * for the callers that name it through this package.
 */
fun getString(@StringRes id: Int, vararg formatArgs: Any?): String = resources.getString(id, *formatArgs)
