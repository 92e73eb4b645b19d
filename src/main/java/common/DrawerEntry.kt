package common

import android.content.Intent
import android.view.MenuItem
import com.dorderio.app.model.Labeled
import com.google.android.material.navigation.NavigationView

/**
 * An entry of the navigation drawer: the screen it opens, its title and the menu item that
 * stands for it. The DrawerItem enum implements it.
 */
interface DrawerEntry : Labeled {
    /** The entry's position among the drawer's entries */
    val index: Int

    /** The entry's title */
    val titleId: Int

    /** True for the top-level screens (the tabs); false for entries that open another place */
    val isRoot: Boolean

    /** True if the entry's screen is a paid feature */
    val isPremium: Boolean

    /** The screen the entry shows */
    val screen: ScreenId

    /** The screen the entry shows; see [screen] */
    val screenId: ScreenId
        get() = screen

    /** The id of the entry's menu item */
    val menuItemId: Int

    /** The drawer's menu item for the entry, if the menu has it */
    fun getMenuItemToSelect(navigationView: NavigationView): MenuItem?

    /** An intent that selects the entry in the drawer's activity */
    fun toIntent(): Intent
}

/** An intent that selects the entry in the drawer's activity; see [DrawerEntry.toIntent] */
fun DrawerEntry.asIntent(): Intent = toIntent()

/** The drawer's menu item for the entry (see [DrawerEntry.getMenuItemToSelect]) */
fun DrawerEntry.findMenuItem(navigationView: NavigationView): MenuItem? = getMenuItemToSelect(navigationView)

/** The entry's title */
val DrawerEntry.titleRes: Int
    get() = titleId

/**
 * True if the entry can be shown: one that opens another place (not [DrawerEntry.isRoot]), or a
 * top-level one that has a screen to show; a top-level entry without one is hidden
 */
val DrawerEntry.isAvailable: Boolean
    get() = !isRoot || try {
        screen
        true
    } catch (e: NoSuchElementException) {
        false
    } catch (e: IllegalArgumentException) {
        false
    }

/**
 * True if back leaves the app from this entry; back from another top-level entry returns to the
 * default one first.
 */
val DrawerEntry.finishesOnBack: Boolean
    get() = !isRoot
