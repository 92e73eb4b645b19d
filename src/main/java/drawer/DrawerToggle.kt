package drawer

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import helpers.hideKeyboard

/**
 * The navigation drawer's toggle in the toolbar of [host]: the animated menu/back arrow that opens
 * and closes [drawerLayout], with the content descriptions [openDescription] and
 * [closeDescription]. While the drawer opens the keyboard is put away, and the host's options
 * menu is brought up to date once it is open or closed.
 */
class DrawerToggle(
    private val host: Activity,
    activity: Activity,
    drawerLayout: DrawerLayout,
    toolbar: Toolbar?,
    @StringRes openDescription: Int,
    @StringRes closeDescription: Int
) : ActionBarDrawerToggle(activity, drawerLayout, toolbar, openDescription, closeDescription) {

    override fun onDrawerStateChanged(newState: Int) {
        super.onDrawerStateChanged(newState)

        if (newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING)
            host.hideKeyboard()
    }

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        host.invalidateOptionsMenu()
    }

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        host.invalidateOptionsMenu()
    }
}
