package setup

import android.os.Bundle
import android.view.View
import com.dorderio.app.fragments.tour.AccountSetupBase
import com.dorderio.app.fragments.tour.isSubmitEvent
import com.dorderio.app.fragments.tour.postNextEnabled
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.loadBusinessCategories
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.doAsync
import com.dorderio.flyers.R
import extensions.isAlive
import org.jetbrains.anko.uiThread

/**
 * A step of the account setup that picks from the list of industries (a SETUP_… screen of
 * AccountSetupActivity). Like the other steps, the activity's Next button submits the answer
 * ([submit]) and the step enables that button ([updateNextButton]); the industries are loaded
 * when the cache has none yet, and then shown ([updateCategoryView]).
 */
abstract class SetupScreenBase : RecyclerFragment<BusinessCategory>(), AccountSetupBase {

    /** The step shows its search field ("rlSearch" of its layout); else the field is hidden */
    open val isSearchVisible: Boolean
        get() = false

    /**
     * The step takes the whole setup screen: the title and message of the setup activity
     * ("tvTitle", "tvMessage") are hidden while it is started
     */
    open val isFullScreen: Boolean
        get() = false

    /** A step goes on with the setup while it is shown */
    override val isSetupEnabled: Boolean
        get() = isAlive

    /** Whether the answer is complete, so that the Next button is enabled ([updateNextButton]) */
    override var isNextEnabled: Boolean = true

    /** True while the answer is being saved: the progress shows */
    private var isSubmitting = false

    /** True while the step can act on its list and answer: it is shown and no save is running */
    val canGoBack: Boolean
        get() = isAlive && view != null && !isSubmitting

    /** Saves the step's answer and goes on to the next step */
    abstract fun submit()

    /** Shows the level of the industries the user is at (the top level: [recreateList]) */
    open fun updateCategoryView() {
        recreateList()
    }

    /** Shows the items of [getCache] again */
    fun recreateList() {
        setItems()
    }

    /** Enables the Next button of the setup when [enabled], else disables it */
    fun updateNextButton(enabled: Boolean) {
        isNextEnabled = enabled
        postNextEnabled(this, enabled)
    }

    /** Redraws the row of [item] */
    fun updateItemView(item: BusinessCategory) {
        notifyItemChanged(item)
    }

    /** Redraws the row of the item at [position], whose selection changed */
    fun updateSelectedItem(position: Int) {
        notifyItemChanged(position)
    }

    /** The last step is done: the setup activity closes */
    override fun onSetupComplete() {
        activity?.finish()
    }

    override fun setProgress(progressVisibility: Int) {
        isSubmitting = progressVisibility == View.VISIBLE
        super.setProgress(progressVisibility)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        if (!isSearchVisible)
            view?.findViewById<View>(R.id.rlSearch)?.visibility = View.GONE

        // The industries are read once, off the main thread, and shown when they arrive
        if (Cache.userCategories.isEmpty())
            doAsync {
                weakRef.get()?.activity?.loadBusinessCategories()
                uiThread {
                    if (it.isAlive && it.view != null)
                        it.updateCategoryView()
                }
            }
    }

    override fun onStart() {
        super.onStart()
        registerToEventBus()
        // The button shows the state of the step now shown
        postNextEnabled(this, isNextEnabled)
        if (isFullScreen)
            setHostHeaderVisibility(View.GONE)
    }

    override fun onStop() {
        unregisterFromEventBus()
        if (isFullScreen)
            setHostHeaderVisibility(View.VISIBLE)
        super.onStop()
    }

    /** A tap on the Next button of the setup submits the step */
    fun onEventMainThread(event: Event) {
        if (isSubmitEvent(this, event) && canGoBack && isNextEnabled)
            submit()
    }

    private fun setHostHeaderVisibility(visibility: Int) {
        val host = activity ?: return
        host.findViewById<View>(R.id.tvTitle)?.visibility = visibility
        host.findViewById<View>(R.id.tvMessage)?.visibility = visibility
    }
}
