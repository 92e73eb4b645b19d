package base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.fragments.tour.AccountSetupBase
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.PagerDialogFragment
import com.dorderio.flyers.R
import common.DialogFactory
import common.ScreenId
import extensions.isAlive

/**
 * A step of the setup shown as a dialog of pages (the formats to pick, page by page): the step
 * fills its pager ([fillPager]) when its content is set up and again on [reloadPages], the user
 * goes through the pages ([goToNextPage], [goToPreviousPage]) and the step goes on with the setup
 * ([AccountSetupBase.showDialog], [proceedWithSetup]). Its layout is its own ([layoutId]), with the
 * pager "vp".
 */
abstract class PagerFragment : PagerDialogFragment(), AccountSetupBase {

    /** The dialog this is */
    abstract val screen: DialogFactory

    override fun getDialogTag(): String = screen.name

    /** The step's own layout, which holds the pager */
    override val layoutResource: Int
        get() = layoutId

    /** How many pages show side by side */
    open val columnCount: Int
        get() = 1

    override val pagesPerScreen: Int
        get() = columnCount

    /** The pages of the pager */
    val pagerPages: List<ScreenId>
        get() = pageItems

    override val fragment: Fragment?
        get() = this

    override val toolbarActivity: ToolbarActivity?
        get() = activity as? ToolbarActivity

    /** A step goes on with the setup while it is shown */
    override val isSetupEnabled: Boolean
        get() = isAlive

    override fun setLoading(active: Boolean) = bProgress(if (active) View.VISIBLE else View.GONE)

    /** The setup is over: the dialog closes */
    override fun onSetupComplete() = dismiss()

    /** Adds the step's pages ([addPage]); runs when the content is set up and on [reloadPages] */
    abstract fun fillPager()

    /** The user came back to the step after leaving it (the dialog was paused, and resumes) */
    open fun onResumeSetup() {}

    private var paused = false

    /**
     * Shows ([View.VISIBLE]) or hides the progress of the step: its progress view, while the Done
     * button ("bDone") takes no taps
     */
    fun bProgress(visibility: Int) {
        setProgressVisibility(visibility)
        view?.findViewById<View>(R.id.bDone)?.isEnabled = visibility != View.VISIBLE
    }

    /** Fills the pager again ([fillPager]) and shows its new pages */
    fun reloadPages() {
        pageItems.clear()
        pageTitles.clear()
        pageIcons.clear()
        pageTypes.clear()
        pageNames.clear()
        pageFragments.clear()
        fillPager()
        onPagesChanged(true, false)
    }

    /** Shows the page after the current one, if there is one */
    fun goToNextPage() {
        if (currentPage < count - 1)
            selectPageAt(currentPage + 1)
    }

    /** Shows the page before the current one, if there is one */
    fun goToPreviousPage() {
        if (currentPage > 0)
            selectPageAt(currentPage - 1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSwipeEnabled(isPagingEnabled())
    }

    /** Fills the pager, sets it up, then the rest of the step's views ([onCreateView], [onViewCreated]) */
    override fun setUpContent(savedInstanceState: Bundle?) {
        fillPager()
        super.setUpContent(savedInstanceState)
        onCreateView(savedInstanceState)
        onViewCreated(savedInstanceState)
    }

    override fun onPause() {
        paused = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (paused) {
            paused = false
            onResumeSetup()
        }
    }
}
