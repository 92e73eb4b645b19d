package ui

import com.google.android.material.appbar.AppBarLayout

/** Lets the app bar lift (show its shadow) only once the content scrolls under it, when [liftOnScroll]. */
fun AppBarLayout.setAppBarLiftOnScroll(liftOnScroll: Boolean) {
    isLiftOnScroll = liftOnScroll
}
