package com.dorderio.app.fragments.editor

import androidx.annotation.StringRes
import com.dorderio.app.model.LayerType
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import common.ScreenId
import ui.PagerPage

/**
 * The pager screen the editor's layers panel is built on ([SimpleEditor]): a [PagerScreenFragment]
 * whose settings are asked of the screen as calls ([useTabs]), which adds its
 * pages in [addLayerPages] and prepares each page's screen in [configurePage].
 */
abstract class TabbedPagerScreenFragment : PagerScreenFragment() {

    /** Whether the pages are shown with tabs */
    override fun useTabs(): Boolean = false

    override val hasTabs: Boolean
        get() = useTabs()

    /** Adds the screen's pages ([addPage]) */
    open fun addLayerPages() {}

    override fun addPages() = addLayerPages()

    /** Prepares the screen [pageFragment] made for [page], the page at [i] (gives it arguments) */
    open fun configurePage(i: Int, page: PagerPage, pageFragment: ScreenFragment) {}

    override fun registerPage(position: Int, page: ScreenId, pageFragment: ScreenFragment) =
        configurePage(position, PagerPage(page, titles.getOrNull(position)), pageFragment)

    /** The position of the page shown ([currentPage]) */
    val pagePosition: Int
        get() = currentPage

    /** Adds a page for [page] titled [titleRes], whose tab carries the test key [testTag] */
    fun addPage(page: ScreenId, @StringRes titleRes: Int, testTag: String?) =
        addPage(page, titleRes, 0, 0, testTag, -1)
}

/** The test key of the tab of this type of layers ([LayerType.getTabTestKey]) */
val LayerType.testKey: TestKey
    get() = tabTestKey
