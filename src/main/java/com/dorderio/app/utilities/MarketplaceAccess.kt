package com.dorderio.app.utilities

/** Whether the pickers offer the marketplace search ([canUseMarketplace]) */
val allowSearchTabs: Boolean
    get() = canUseMarketplace()
