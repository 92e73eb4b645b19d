package common

/**
 * Listens for the selection of the navigation drawer's entries: the drawer activity tells each of
 * its listeners which entry was selected, once its screen is shown.
 */
interface FormatFieldsHost {
    /** [item] was selected in the drawer and its screen is shown */
    fun onDrawerItemSelected(item: DrawerEntry)
}
