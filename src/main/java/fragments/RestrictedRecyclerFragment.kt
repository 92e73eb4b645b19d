package fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.RecyclerFragment
import com.squareup.picasso.RequestCreator
import org.json.JSONObject

/**
 * A list screen of a design made from a template: it keeps the template's restrictions (the
 * "argRestrictions" argument, a JSON object of flags such as "function_add_page"), so that the
 * screen offers only the functions the template allows ([isFunctionAllowed]). It hears the app's
 * events ([onEventMainThread]) while it exists, and takes new restrictions from the editor's silent
 * updates.
 */
abstract class RestrictedRecyclerFragment<T> : RecyclerFragment<T>() {

    /** The template's restrictions; empty while none are loaded */
    var restrictions: JSONObject = JSONObject()

    /** The adapter position of the selected row, once one was selected ([notifyItemSelected]) */
    private var selectedViewPosition = -1

    /** Whether the template allows [function] (a flag of [restrictions]; allowed when absent) */
    open fun isFunctionAllowed(function: String): Boolean = restrictions.getBooleanOrTrue(function)

    /** Whether the screen shows its list beside its other content (tablets and landscape) */
    open fun isShowingTwoColumns(): Boolean = isTablet || isLandscape

    /** Whether the item at [position] is the selected one; its row is shown selected */
    open fun isItemSelected(position: Int): Boolean = false

    /** The view shown above the list, or null when there is none */
    open fun headerView(): View? = null

    /** Whether the list starts with a header row ([hasHeader]) */
    val hasHeader: Boolean
        get() = hasHeader()

    /** Whether the user may pull the list to refresh it */
    open fun canPullToRefresh(): Boolean = true

    /** The menu of the screen; -1 for none */
    open fun getMenuResId(): Int = super.getMenu()

    override fun getMenu(): Int = getMenuResId()

    /** Same as [isPagingEnabled] */
    @JvmName("pagingEnabled")
    fun isPagingEnabled(): Boolean = isPagingEnabled

    /** The adapter position of the item at [itemPosition] ([toAdapterPosition]) */
    fun getAdapterPosition(itemPosition: Int): Int = toAdapterPosition(itemPosition)

    /** Moves the row at the adapter position [fromPosition] to [toPosition] (while it is dragged) */
    fun moveItem(fromPosition: Int, toPosition: Int) = notifyViewMoved(fromPosition, toPosition)

    /** Redraws the row at the adapter position [viewPosition] and the one selected before it */
    fun notifyItemSelected(viewPosition: Int) {
        val previous = selectedViewPosition
        selectedViewPosition = viewPosition
        if (previous >= 0 && previous != viewPosition)
            notifyViewChanged(previous)
        notifyViewChanged(viewPosition)
    }

    /** Closes the screen: the activity when it only holds this screen, else goes back */
    open fun closeScreen() {
        val activity = activity
        if (activity is ContainerActivity)
            activity.finish()
        else
            goBack()
    }

    /** Loads the image at [url] into [target] after [delay] ms, unless the list is gone by then */
    fun loadImageDelayed(
        url: String?,
        target: ImageView,
        delay: Long = 0L,
        host: Any? = null,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        onLoaded: ((Boolean) -> Unit)? = null
    ) {
        val callback: (Any.(Boolean) -> Unit)? = onLoaded?.let { done -> { success: Boolean -> done(success) } }
        loadImageDelayed(url, target, null, delay, null, host ?: this, modification, callback)
    }

    /** Loads the drawable resource [resourceId] into [target] */
    fun loadImageResource(
        resourceId: Int,
        target: ImageView,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        onLoaded: ((Boolean) -> Unit)? = null
    ) {
        val callback: (Any.(Boolean) -> Unit)? = onLoaded?.let { done -> { success: Boolean -> done(success) } }
        loadImageResource(resourceId, target, null, null, this as Any, modification, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readRestrictions(savedInstanceState?.getString("argRestrictions") ?: arguments?.getString("argRestrictions"))
        registerToEventBus()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        isRefreshEnabled = canPullToRefresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("argRestrictions", restrictions.toString())
    }

    override fun onDestroy() {
        unregisterFromEventBus()
        super.onDestroy()
    }

    /**
     * An event of the app: the editor's silent update brings new arguments (and restrictions),
     * "cmdRestrictionsLoaded" the restrictions another screen loaded.
     */
    open fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSilentUpdate" -> (event.data as? Bundle)?.let { update ->
                (arguments ?: Bundle().also { arguments = it }).putAll(update)
                if (update.containsKey("argRestrictions"))
                    readRestrictions(update.getString("argRestrictions"))
            }
            "cmdRestrictionsLoaded" -> (event.obj as? JSONObject)?.let { restrictions = it }
        }
    }

    private fun readRestrictions(json: String?) {
        if (json.isNullOrEmpty())
            return
        restrictions = try {
            JSONObject(json)
        } catch (e: org.json.JSONException) {
            JSONObject()
        }
    }

    /** A row of the list, shown selected when its item is ([isItemSelected]) */
    abstract inner class ViewHolderBase(itemView: View, clickable: Boolean) : ItemViewHolder(itemView, clickable) {

        override fun onPreBind(position: Int, item: T) {
            setItemSelected(itemView, isItemSelected(position))
        }

        /** Runs [action] once [view] is laid out in the list */
        fun doWhenLaidOut(view: View, action: () -> Unit) {
            whenLaidOutInRecycler(view) { action() }
        }
    }
}
