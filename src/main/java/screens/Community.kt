package screens

import com.dorderio.app.Screen
import com.dorderio.core.fragment.PagerPage
import common.ScreenId

/**
 * The community: the designs other users made public (EXPLORE_PROJECTS) and those of the people
 * the user follows (FRIENDS_PROJECTS), one tab each.
 */
class Community : PagerPage() {

    override val screen: ScreenId = Screen.COMMUNITY

    override fun showPdfTour() {
        addPage(Screen.EXPLORE_PROJECTS)
        addPage(Screen.FRIENDS_PROJECTS)
    }
}
