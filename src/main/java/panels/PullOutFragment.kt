package panels

import android.os.Bundle
import android.view.View
import com.dorderio.app.fragments.editor.PullOutColorPicker
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.flyers.R
import resources.dp

/**
 * A panel of the editor's pull-out that lists colors (a grid, or a strip while the panel is
 * collapsed): its layout and menu ([layoutResId], [menuResId]), section rows that span the whole
 * width ([isSectionItem]), a grid with spacing ([setupGrid]) whose columns are worked out again
 * when the panel changes ([updateLayout]), and the loading state it shows ([setLoadingVisible]).
 * It hears the app's events while it exists ([onEventMainThread]).
 */
abstract class PullOutFragment : RecyclerFragment<PullOutColorPicker.AvailableColor>() {

    /** The spacing between the cells of the grid, in pixels ([setupGrid]) */
    private var gridSpacing = 0

    /** Whether the user may select the listed items */
    override fun isSelectable(): Boolean = true

    override val isItemSelectable: Boolean
        get() = isSelectable()

    /** Whether [item] is a section title, which spans the whole width */
    open fun isSectionItem(item: PullOutColorPicker.AvailableColor): Boolean = false

    override fun isFullSpan(item: PullOutColorPicker.AvailableColor): Boolean = isSectionItem(item)

    /** Whether the panel can be collapsed to a strip */
    open fun isCollapsible(): Boolean = false

    /** Whether the user may close the panel */
    open val isDismissible: Boolean
        get() = true

    /** Whether the panel takes the whole screen */
    open val isFullScreen: Boolean
        get() = false

    /** The panel's layout */
    open val layoutResId: Int
        get() = R.layout.fragment_list

    override val layoutId: Int
        get() = layoutResId

    /** The panel's menu; 0 or less for none */
    open val menuResId: Int
        get() = -2

    override fun getMenu(): Int = menuResId

    /** Whether the data is there: the list isn't loading and has items */
    open val isLoaded: Boolean
        get() = !isLoading && !isEmpty()

    /** The shadow under the panel's header, raised while the list is scrolled */
    open val shadowView: View?
        get() = null

    override val elevationView: View?
        get() = shadowView

    /** Whether the editor shows its side bars beside the panel (in landscape) */
    val hasEditorBar: Boolean
        get() = isLandscape && activity?.findViewById<View>(R.id.rlEditorLeftBar)?.visibility == View.VISIBLE

    /** The columns the item at [position] spans; -2 for the list's default span */
    open fun getSpanSize(position: Int): Int = -2

    override fun getItemSpan(position: Int): Int =
        getSpanSize(position).takeIf { it > 0 } ?: super.getItemSpan(position)

    override val spacing: Int
        get() = gridSpacing

    /** Shows the items in a grid with [spacing] dp between the cells */
    fun setupGrid(spacing: Int) {
        gridSpacing = dp(spacing)
        recreateLayoutManager()
    }

    /** Works the grid out again (its columns, [columnCount]) after the panel changed */
    open fun updateLayout() {
        recreateLayoutManager()
    }

    /** The view of the panel with the [id] */
    open fun findViewById(id: Int): View? = view?.findViewById(id)

    /** Shows or hides that the list is loading */
    open fun setLoadingVisible(visible: Boolean) {
        setRefreshing(visible)
    }

    override fun setLoading(value: Boolean) {
        super.setLoading(value)
        setLoadingVisible(value)
    }

    /** Whether the data kept under [key] is older than allowed ([isDataTooOld]) */
    fun isCacheStale(key: String): Boolean = isDataTooOld(key)

    /** Empties the list and fetches its items again */
    fun clearAndReload() {
        setItems(emptyList())
        updateDataAge(age = 0L)
        reload()
    }

    /** The user unlocked the paid features: the rows are shown again */
    open fun onProUnlocked() {
        notifyDataSetChanged()
    }

    /** Makes [view] span the whole width of the grid, or not */
    @JvmName("setViewFullSpan")
    fun setFullSpan(view: View, fullSpan: Boolean) {
        view.setFullSpan(fullSpan)
    }


    /** An event of the app; the editor's silent update ("cmdSilentUpdate") brings new arguments */
    open fun onEventMainThread(event: Event) {
        if (event.command == "cmdSilentUpdate")
            (event.data as? Bundle)?.let { update -> (arguments ?: Bundle().also { arguments = it }).putAll(update) }
    }
}
