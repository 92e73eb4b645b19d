package pullout

import android.os.Bundle
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.fragment.PagerScreenFragment
import com.google.android.material.tabs.TabLayout
import common.ScreenId
import org.json.JSONException
import org.json.JSONObject

/**
 * A paged screen of the editor's pull-out panel, with tabs: it adds its pages once
 * ([createPages]), offers only what the design's restrictions allow ([isFunctionEnabled], read
 * from the "argRestrictions" argument), and hears the app's events while it exists
 * ([onEventMainThread]).
 */
abstract class PullOutPagerFragment : PagerScreenFragment() {

    /** Adds the screen's pages */
    abstract fun createPages()

    override val hasTabs: Boolean
        get() = true

    /** The tabs of the pages ([getTabLayout]) */
    @get:JvmName("tabLayoutView")
    val tabLayout: TabLayout?
        get() = getTabLayout()

    /** Whether the tabs are lifted while a page's content is scrolled */
    var tabElevationEnabled = true

    /** Adds a page for [page] titled by [titleRes], whose tab carries the test key [testKey] */
    fun addPage(page: ScreenId, titleRes: Int, testKey: String?) =
        addPage(page, titleRes, 0, 0, testKey, -1)

    /** Adds a page for [page] titled [title], whose tab carries the test key [testKey] */
    fun addTitledPage(page: ScreenId, title: String, testKey: String?) =
        addTitledPage(page, title, 0, 0, testKey, -1)

    /** The position of the first page of [page]; -1 if there is none */
    fun firstIndexOf(page: ScreenId): Int = pages.indexOf(page)

    /**
     * Whether the design's restrictions allow [function] (a flag of the "argRestrictions"
     * argument); allowed when they don't say, or when there are none.
     */
    fun isFunctionEnabled(function: String): Boolean {
        val json = arguments?.getString("argRestrictions") ?: return true
        return try {
            JSONObject(json).getBooleanOrTrue(function)
        } catch (e: JSONException) {
            true
        }
    }

    override fun liftOnScroll(lifted: Boolean): Boolean =
        tabElevationEnabled && super.liftOnScroll(lifted)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerToEventBus()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        if (count == 0)
            createPages()
        super.initContent(savedInstanceState)
    }

    override fun onDestroy() {
        unregisterFromEventBus()
        super.onDestroy()
    }

    /** An event of the app; the editor's silent update ("cmdSilentUpdate") brings new arguments */
    open fun onEventMainThread(event: Event) {
        if (event.command == "cmdSilentUpdate")
            (event.data as? Bundle)?.let { update -> (arguments ?: Bundle().also { arguments = it }).putAll(update) }
    }
}
