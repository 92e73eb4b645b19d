package picker

import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition

/**
 * A list to pick an item from (fonts, colors …), often a page of the editor's pull-out panel: its
 * items fall in sections whose titles are drawn above them and, with [hasStickyHeaders], stay at
 * the top while their section is shown ([SectionTitleDecoration]); its rows tell the picked item
 * ([isItemSelected]); rows above the items ([getHeaderViewsCount], view type
 * [VIEW_TYPE_PICKER_HEADER]) offer extra actions. It hears the app's events while it exists
 * ([onEventMainThread]).
 */
abstract class PickerFragment<T> : RecyclerFragment<T>() {

    companion object {
        /** The view type of the rows above the items ([getHeaderViewsCount]) */
        const val VIEW_TYPE_PICKER_HEADER = -2
    }

    /** The editor the picker is shown in, or null outside the editor */
    val editor: EditorActivity?
        get() = activity as? EditorActivity

    /** Whether the user sees the picker (it and the screens holding it are shown) */
    val isVisibleToUser: Boolean
        get() = userVisible

    /** The height of the title above the item at [position] when it starts a section, in px */
    open fun getSectionHeaderHeight(position: Int): Int = 0

    /** Whether the item at [position] starts a section (its title is drawn above it) */
    open fun isSectionStart(position: Int): Boolean = position == 0

    /** Whether the title of the section shown at the top stays there while it is scrolled */
    open fun hasStickyHeaders(): Boolean = false

    /** Whether the item at [position] is the picked one; its row is shown selected */
    open fun isItemSelected(position: Int): Boolean = false

    /** The rows above the items, which offer extra actions */
    open fun getHeaderViewsCount(): Int = 0

    override val headerCount: Int
        get() = getHeaderViewsCount()

    override fun hasHeader(): Boolean = getHeaderViewsCount() > 0

    override fun getHeaderViewType(position: Int): Int = VIEW_TYPE_PICKER_HEADER

    /** Whether an empty list shows its empty view */
    open fun showsEmptyView(): Boolean = true

    override val emptyViewEnabled: Boolean
        get() = showsEmptyView()

    /** The view raised over the list while it is scrolled */
    open fun getElevatedView(): View? = null

    override val elevationView: View?
        get() = getElevatedView()

    /** Whether the items must be fetched again; by default when they are older than allowed */
    open fun needsRefresh(): Boolean = isDataTooOld()

    override val needsRefresh: Boolean
        get() = needsRefresh()

    /** Whether the user may pull the list to refresh it */
    open fun canRefresh(): Boolean = false

    /** The first item that matches [predicate], or null */
    fun findItem(predicate: (T) -> Boolean): T? = items.firstOrNull(predicate)

    /** Shows that the items are being fetched again */
    fun startRefreshing() {
        setRefreshing(true)
    }

    /** Ends the fetching of the items: the list is current ([completeRefresh]) */
    fun finishRefresh() {
        finishLoading()
        completeRefresh()
    }

    /** Scrolls to the row at the adapter position [position], [offset] px from the top */
    fun scrollToPositionWithOffset(position: Int, offset: Int) {
        scrollToPosition(position, offset)
    }

    /** Goes back from the picker (the nested list returns to the one it was opened from) */
    fun navigateBack() {
        goBack()
    }

    /** Shows [screen] in the picker's container [containerId], over the picker */
    fun showChildScreen(screen: ScreenFragment, @IdRes containerId: Int, transition: Transition?, addToBackStack: Boolean) {
        replaceChildScreen(screen, containerId, transition, addToBackStack)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerToEventBus()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        isRefreshEnabled = canRefresh()
        recyclerView.addItemDecoration(SectionTitleDecoration(this))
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
