package images

import com.dorderio.app.Screen
import com.dorderio.app.utilities.isLibraryUnlocked
import common.ScreenId
import com.dorderio.core.fragment.PagerPage as PagedScreen

/**
 * The images tab (IMAGES): the royalty-free images to search and, with the brand kit, the
 * company's own images, one tab each.
 */
class PagerPage : PagedScreen() {

    override val screen: ScreenId = Screen.IMAGES

    override fun showPdfTour() {
        addPage(Screen.ONLINE_PHOTO_PICKER)
        if (isLibraryUnlocked)
            addPage(Screen.BRAND_KIT_IMAGES)
    }
}
