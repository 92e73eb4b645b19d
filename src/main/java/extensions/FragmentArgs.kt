package extensions

import androidx.fragment.app.Fragment

/** The fragment argument helpers of FragmentExtensions.kt, for Java callers */
object FragmentArgs {
    /** [withArguments] */
    @JvmStatic
    fun putArgs(fragment: Fragment, vararg pairs: Pair<String, Any?>): Fragment = fragment.withArguments(*pairs)

    /** [withArguments] */
    @JvmStatic
    fun withArgs(fragment: Fragment, vararg pairs: Pair<String, Any?>): Fragment = fragment.withArguments(*pairs)

    /** [isFragmentAlive] */
    @JvmStatic
    fun isUsable(fragment: Fragment?): Boolean = isFragmentAlive(fragment)
}
