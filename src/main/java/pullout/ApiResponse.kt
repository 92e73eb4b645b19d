package pullout

import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.PageOrder

/**
 * The design's pages in the editor's pull-out panel (PULL_OUT_PAGE_ORDER, "manage pages", opened
 * with the project, the current page and the template's restrictions): the page order screen,
 * which shows the actions of the editor's panel for this screen.
 */
class ApiResponse : PageOrder() {

    override val screen = Screen.PULL_OUT_PAGE_ORDER
}
