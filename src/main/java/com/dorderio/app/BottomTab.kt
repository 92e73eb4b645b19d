/*
 * Defines the tabs of the main bottom navigation, each with an icon, a test key, a color resource
 * and a predicate that decides from flavor, feature and company flags whether the tab is shown.
 * The companion holds DISPLAYED, the tabs in navigation order. setUpNavigation walks that list to
 * tag each item view by position, and indexInDisplayed searches it.
 */
package com.dorderio.app

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.activeCompanyOrDefault
import com.dorderio.app.utilities.hasAnyAppUnlocked
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.mainTabBar
import com.dorderio.flyers.R

/**
 * colorId defaults to 0 and isDisplayed to always true. Every constant passes 0 and its own
 * predicate, which is evaluated on each call, so visibility follows the current flags.
 */
enum class BottomTab(
    @DrawableRes val iconId: Int,
    val testKey: TestKey,
    @ColorRes val colorId: Int = 0,
    val isDisplayed: () -> Boolean = { true }
) {
    // In MORE's predicate && binds tighter than ||, so it reads (isAppFlavorSet &&
    // !hasAnyAppUnlocked) || isFlyrVideoApp. PDFS, VIDEOS and PROJECTS share the myProjects test
    // key.
    PDFS(R.drawable.ic_picture_as_pdf_24dp, mainTabBar.button.myProjects, 0, { isPdfFlavor }),
    VIDEOS(R.drawable.ic_video_library_24dp, mainTabBar.button.myProjects, 0, { isFlyrVideoApp }),
    PROJECTS(R.drawable.ic_folder_open_24dp, mainTabBar.button.myProjects, 0, { !isPdfFlavor && !isFlyrVideoApp }),
    IMPORT_PDF(R.drawable.ic_note_add_24dp, mainTabBar.button.importPdf, 0, { isPdfFlavor }),
    CONVERT(R.drawable.ic_sync_24dp, mainTabBar.button.convert, 0, { isPdfFlavor }),
    CREATE(R.drawable.ic_templates_24dp, mainTabBar.button.create, 0, { !isFlyrVideoApp }),
    IMAGES(R.drawable.ic_images_24dp, mainTabBar.button.images, 0, { !isPdfFlavor && activeCompanyOrDefault.imagesEnabled }),
    SCHEDULE(R.drawable.ic_schedule_24dp, mainTabBar.button.schedulePost, 0, { hasAnyAppUnlocked }),
    BRAND_ASSETS(R.drawable.ic_business_center_24dp, mainTabBar.button.brandKit, 0, { isFeatureEnabled("assets_view") }),
    QUICK_BOOKS(R.drawable.ic_access_time_24dp, mainTabBar.button.quickBooks, 0, { microApp == MicroApp.PHBK }),
    MORE(R.drawable.ic_more_horiz_24dp, mainTabBar.button.more, 0, { isAppFlavorSet && !hasAnyAppUnlocked || isFlyrVideoApp });

    // Needs a DrawerItem constant with the same name; valueOf throws IllegalArgumentException
    // otherwise.
    fun toDrawerItem(): DrawerItem = DrawerItem.valueOf(name)

    // Returns -1 when the tab is not in DISPLAYED.
    val indexInDisplayed get() = DISPLAYED.indexOf(this)

    companion object {
        // Starts empty. findDefaultTab does not read it but checks the predicates directly, and
        // throws NoSuchElementException if no tab's predicate holds.
        val DISPLAYED = mutableListOf<BottomTab>()

        /** The tabs the bottom navigation shows, in its order; see [DISPLAYED]. */
        val displayed: MutableList<BottomTab> get() = DISPLAYED

        // Prefers CREATE, otherwise the first tab that is displayed
        fun findDefaultTab() = CREATE.takeIf { it.isDisplayed() } ?: values().first { it.isDisplayed() }

        // Views are fetched by index, so navigation position i must hold DISPLAYED[i].
        fun setUpNavigation(navigation: AHBottomNavigation) {
            DISPLAYED.forEachIndexed { indexInDisplayed, tab ->
                navigation.getViewAtPosition(indexInDisplayed).apply {
                    (if (tab == BRAND_ASSETS && !isLibraryUnlocked) {
                        // A locked BRAND_ASSETS tab is tagged as a sign-in button when offline and
                        // as an upgrade button otherwise, instead of with its own key.
                        if (isOfflineMode)
                            mainTabBar.button.signIn
                        else
                            mainTabBar.button.upgrade
                    } else {
                        tab.testKey
                    }).set(this)
                }
            }
        }
    }
}
