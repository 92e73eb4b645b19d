@file:JvmName("ResourcesKt")
@file:JvmMultifileClass

package resources

import com.google.android.material.appbar.AppBarLayout

/*
 * The app bar calls that Java screens make through this facade.
 */

/** Shows the app bar [layout] lifted (with its shadow, as over scrolled content) or not. */
fun setAppBarLifted(layout: AppBarLayout, lifted: Boolean) {
    layout.setLifted(lifted)
}

/**
 * Expands or collapses the app bar [layout], animated: the call shape of a Kotlin function whose
 * defaulted arguments ([defaults] marks them; here only the animation, on by default) are left out.
 */
@JvmName("setAppBarExpanded\$default")
fun setAppBarExpandedWithDefaults(layout: AppBarLayout, expanded: Boolean, @Suppress("UNUSED_PARAMETER") defaults: Int) {
    layout.setExpanded(expanded, true)
}
