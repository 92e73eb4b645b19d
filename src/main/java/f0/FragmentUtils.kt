package f0

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dorderio.app.utilities.connectivityManager
import extensions.args
import extensions.fragmentName
import extensions.isFragmentAlive
import helpers.hideKeyboard

/** The fragment helpers of extensions/FragmentExtensions.kt and helpers/Keyboard.kt, as static calls */
object FragmentUtils {
    /** The fragment's arguments, created when it has none; see [args] */
    @JvmStatic
    fun getArgs(fragment: Fragment): Bundle = fragment.args

    /** Same as [getArgs] */
    @JvmStatic
    fun arguments(fragment: Fragment): Bundle = fragment.args

    /** Same as [getArgs] */
    @JvmStatic
    fun getOrCreateArguments(fragment: Fragment): Bundle = fragment.args

    /** Same as [getArgs] */
    @JvmStatic
    fun requireArgs(fragment: Fragment): Bundle = fragment.args

    /** The fragment's activity when it is a toolbar activity, else null; see [com.dorderio.core.util.toolbarActivity] */
    @JvmStatic
    fun toolbarActivity(fragment: Fragment): com.dorderio.core.activity.ToolbarActivity? = fragment.activity as? com.dorderio.core.activity.ToolbarActivity

    /** Whether the fragment is alive; see [isFragmentAlive] */
    @JvmStatic
    fun isAlive(fragment: Fragment?): Boolean = isFragmentAlive(fragment)

    /** Same as [isAlive] */
    @JvmStatic
    fun isActive(fragment: Fragment?): Boolean = isFragmentAlive(fragment)

    /** Same as [isAlive] */
    @JvmStatic
    fun isAttached(fragment: Fragment?): Boolean = isFragmentAlive(fragment)

    /** Same as [isAlive] */
    @JvmStatic
    fun isFragmentAlive(fragment: Fragment?): Boolean = extensions.isFragmentAlive(fragment)

    /** The fragment's name for logs; see [fragmentName] */
    @JvmStatic
    fun getName(fragment: Fragment): String = fragment.fragmentName

    /** The connectivity manager of [context]; see [connectivityManager] */
    @JvmStatic
    fun getConnectivityManager(context: Context): ConnectivityManager = connectivityManager(context)

    /** Hides the soft keyboard of the fragment's view or activity */
    @JvmStatic
    fun hideKeyboard(fragment: Fragment) = fragment.hideKeyboard()

    /** Same as [toolbarActivity] */
    @JvmStatic
    fun getToolbarActivity(fragment: Fragment): com.dorderio.core.activity.ToolbarActivity? = toolbarActivity(fragment)

    /** Gives a new screen fragment its arguments bundle (created when it has none), as every screen expects one */
    @JvmStatic
    fun prepare(fragment: Fragment) {
        fragment.args
    }

    /** Passes [text] to the fragment as its "text" argument (the web screen shows it when it has no "url") */
    @JvmStatic
    fun putArgs(fragment: Fragment, text: String?) {
        fragment.args.putString("text", text)
    }

    /** Tells a page fragment the id of the pager view holding it, as its "argPagerId" argument */
    @JvmStatic
    fun attachToPager(fragment: Fragment, pagerId: Int) {
        fragment.args.putInt("argPagerId", pagerId)
    }
}
