package c0

import androidx.annotation.StringRes

/** A resource string call under its shortened name */
object f_2 {
    /** The string resource [id] formatted with [formatArgs]; see [getString] */
    @JvmStatic
    fun y0(@StringRes id: Int, vararg formatArgs: Any?): String = getString(id, *formatArgs)
}
