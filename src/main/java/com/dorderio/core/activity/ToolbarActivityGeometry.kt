package com.dorderio.core.activity

import android.graphics.Point
import android.view.View
import com.dorderio.flyers.R

/** The centre of the activity's window, where screens open from; see [ToolbarActivity.centerPoint]. */
val ToolbarActivity.centerPoint: Point
    get() = centerPoint()

/** The container of the app's logo in the activity's bar (`llAppLogo`), null when its layout has none. */
val ToolbarActivity.appLogoContainer: View?
    get() = findCachedView(R.id.llAppLogo)
