/*
 * Shows a profile by hosting a friend projects screen for the item key given to the activity, and
 * finishes at once when there is no key.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Screen
import com.dorderio.core.activity.SearchContainerActivity
import com.dorderio.flyers.R
import screens.putIndex
import screens.putItemKey

class ProfileActivity : SearchContainerActivity() {
    override val layoutResId get() = R.layout.activity_profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.users_profile)

        // When a scroll container exists, the container's top margin becomes the scroll
        // container's top minus its height; for example, top 200 and height 56 give 144.
        findViewById<View?>(R.id.scrollContainer)?.let {
            val lp = ((findViewById<View>(R.id.container).layoutParams as ViewGroup.MarginLayoutParams))
            lp.topMargin = it.top - it.layoutParams.height
        }

        // The screen is added only on first creation, so recreation does not add a second copy.
        if (savedInstanceState == null) {
            if (itemKey != null) {
                val screen = Screen.FRIEND_PROJECTS.create()
                screen.putItemKey(itemKey!!)
                screen.putIndex(index)
                startFragment(screen)
            } else
                finish()
        }
    }
}
