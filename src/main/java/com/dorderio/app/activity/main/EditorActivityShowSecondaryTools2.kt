/*
 * Sets the app bar height to the measured height of the given view, doing nothing when there is no
 * app bar, then applies immersive mode again.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.utilities.makeOptimallyImmersive
import kotlin.jvm.internal.Lambda
import views.setLayoutHeight

class EditorActivityShowSecondaryTools2(val activity: EditorActivity) : Lambda<Unit>(1), Function1<View, Unit> {
    override fun invoke(it: View) {
        activity.appBarLayout?.setLayoutHeight(it.height)
        activity.makeOptimallyImmersive()
    }
}
