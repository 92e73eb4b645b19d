package common

import resources.appContext

/**
 * The prefix every package of this app starts with: its own application id (the flavors of the
 * app add their suffixes after it), for telling the app's own entries in lists of apps.
 */
fun getPackagePrefix(): String = appContext.packageName
