package screens

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.flyers.R
import common.ScreenId

/**
 * An empty page. The create screen's pager gives its tabs that act as buttons (the format settings
 * and "add your own format") this page: selecting such a tab opens what the tab stands for, and the
 * page itself shows nothing.
 */
class Blank : ScreenFragment() {

    override val screen: ScreenId = Screen.BLANK

    override val layoutId: Int
        get() = R.layout.fragment_blank

    override fun initContent(savedInstanceState: Bundle?) = Unit
}
