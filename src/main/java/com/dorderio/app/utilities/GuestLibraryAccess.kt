package com.dorderio.app.utilities

/** True when a guest may use the library; see [hasGuestLibraryAccess]. */
val hasGuestLibraryAccess: Boolean
    get() = hasGuestLibraryAccess()

/** True when the user may use this feature of the active company; see [isFeatureEnabled]. */
val String.isFeatureEnabled: Boolean
    get() = isFeatureEnabled(this)
