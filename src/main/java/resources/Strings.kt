@file:JvmName("ResourcesKt")
@file:JvmMultifileClass

package resources

import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/**
 * The string resource [id] in the app's language; with [formatArgs] it is a format string and
 * comes back formatted with them.
 */
fun getString(@StringRes id: Int, vararg formatArgs: Any?): String = stringResource(id, formatArgs)

/** The string resource this id names, formatted with [formatArgs] when there are any. */
@JvmName("formatString")
fun @receiver:StringRes Int.getString(vararg formatArgs: Any?): String = stringResource(this, formatArgs)

/** The string resource this id names. */
val @receiver:StringRes Int.string: String
    get() = stringResource(this, emptyArray())

/** The format string resource this id names, formatted with [formatArgs]. */
fun @receiver:StringRes Int.format(vararg formatArgs: Any?): String = stringResource(this, formatArgs)

/** The format string resource [id] formatted with [formatArgs] (as Java callers name it). */
fun getFormattedString(@StringRes id: Int, vararg formatArgs: Any?): String = stringResource(id, formatArgs)

/**
 * The plural resource [id] for [quantity]. The quantity is the first format argument, followed by
 * [formatArgs]: `%1$d` is the quantity, `%2$s` the first of the others.
 */
fun quantityString(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any?): String =
    pluralsResource(id, quantity, formatArgs)

/** The plural resource this id names for [quantity]; see [quantityString]. */
@JvmName("quantityStringOf")
fun @receiver:PluralsRes Int.quantityString(quantity: Int, vararg formatArgs: Any?): String =
    pluralsResource(this, quantity, formatArgs)

private fun stringResource(@StringRes id: Int, formatArgs: Array<out Any?>): String =
    if (formatArgs.isEmpty()) appResources.getString(id) else appResources.getString(id, *formatArgs)

private fun pluralsResource(@PluralsRes id: Int, quantity: Int, formatArgs: Array<out Any?>): String =
    appResources.getQuantityString(id, quantity, quantity, *formatArgs)
