package pullout

import android.os.Bundle
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.PagerPage
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.flyers.R
import common.ScreenId

/**
 * A picker of the editor's pull-out panel made of pickers, one tab each ([addPickers]): each page
 * gets the picker's arguments (the picking flow, the template's restrictions …), and when the
 * editor updates them without showing the panel ("cmdSilentUpdate") the picker keeps the new
 * values for the pages it makes later (the pages shown hear the event themselves).
 */
abstract class PullOutPicker : PagerPage() {

    /** Adds the picker's pages */
    abstract fun addPickers()

    override fun layoutId(): Int = R.layout.fragment_tab_pager

    /** The pull-out panel has its own title bar: the activity's toolbar stays as it is */
    override fun showsToolbar(): Boolean = true

    override fun showPdfTour() = addPickers()

    override fun preparePageFragment(page: ScreenId, fragment: ScreenFragment) {
        super.preparePageFragment(page, fragment)
        arguments?.let { own -> fragment.arguments?.putAll(Bundle(own).apply { remove("page") }) }
    }

    open fun onEventMainThread(event: Event) {
        if (event.command == "cmdSilentUpdate")
            (event.data as? Bundle)?.let { update -> (arguments ?: Bundle().also { arguments = it }).putAll(update) }
    }
}
