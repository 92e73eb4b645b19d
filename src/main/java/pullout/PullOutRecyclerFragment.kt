package pullout

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.RecyclerFragment
import com.squareup.picasso.RequestCreator

/**
 * A list in the editor's pull-out panel: it hears the app's events while it exists
 * ([onEventMainThread]; the editor's silent updates bring it new arguments), separates its rows
 * with dividers unless it says otherwise ([useDividers]), and lifts its header (its title bar,
 * [getHeaderView]) while the list is scrolled.
 */
abstract class PullOutRecyclerFragment<T> : RecyclerFragment<T>() {

    /** Whether the items must be fetched again; by default when they are older than allowed */
    open fun needsRefresh(): Boolean = isDataTooOld()

    override val needsRefresh: Boolean
        get() = needsRefresh()

    /** Whether the rows keep one size whatever they show */
    open fun isFixedSize(): Boolean = true

    override fun hasFixedSize(): Boolean = isFixedSize()

    /** Whether a divider is drawn between the rows of a one-column list */
    open fun useDividers(): Boolean = true

    /** The panel's header above the list, which is lifted while the list is scrolled */
    open fun getHeaderView(): View? = null

    override val elevationView: View?
        get() = getHeaderView()

    /** Ends the loading once the items came from the network (the data is then current) */
    fun onDataLoaded() {
        finishLoading()
        completeRefresh()
    }

    /**
     * Loads the image at [url] into [target]; [onSetPicasso] adjusts the request (its size,
     * transformations) first.
     */
    fun loadImage(url: String?, target: ImageView, onSetPicasso: Recycler<T>.(RequestCreator) -> Unit) {
        val callback: (Any.(Boolean) -> Unit)? = null
        loadImage(url, target, null, null, this as Any, onSetPicasso, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerToEventBus()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        if (useDividers() && spanCount == 1)
            recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, LinearLayoutManager.VERTICAL))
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
