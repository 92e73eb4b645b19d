package com.dorderio.core.fragment

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.dorderio.core.base.Pager

/**
 * The adapter of a [Pager]'s view pager: a new screen fragment per page, told its position
 * through the argument "page" and prepared by the pager ([Pager.onPageFragmentAttached]), then
 * reported to the pager once created ([Pager.onPageFragmentCreated]).
 */
class ScreenPagerAdapter(private val pager: Pager) :
    FragmentStatePagerAdapter(fragmentManagerOf(pager), BEHAVIOR_SET_USER_VISIBLE_HINT) {

    override fun getCount(): Int = pager.count

    override fun getItem(position: Int): ScreenFragment {
        val page = pager.pages[position]
        val fragment = page.create()
        val arguments = fragment.arguments ?: Bundle().also { fragment.arguments = it }
        arguments.putInt("page", position)
        arguments.putString("pageName", pager.pageNames.getOrNull(position))
        pager.onPageFragmentAttached(position, page, fragment)
        return fragment
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        if (fragment is ScreenFragment)
            pager.onPageFragmentCreated(position, pager.pages[position], fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        if (pager.pageFragments[position] === item)
            pager.pageFragments.remove(position)
        super.destroyItem(container, position, item)
        // The state kept for the position goes to the page made there next: none when another page took the position
        if ((item as? Fragment)?.arguments?.getString("pageName") != pager.pageNames.getOrNull(position))
            savedStates[position] = null
    }

    /** The page states FragmentStatePagerAdapter keeps by position, for the pages made there again */
    @Suppress("UNCHECKED_CAST")
    private val savedStates = FragmentStatePagerAdapter::class.java.getDeclaredField("mSavedState").apply { isAccessible = true }.get(this) as MutableList<Fragment.SavedState?>

    override fun getPageTitle(position: Int): CharSequence? = pager.pageTitles.getOrNull(position)

    /** A page takes the share of the width that [Pager.pagesPerScreen] gives it */
    override fun getPageWidth(position: Int): Float = 1f / pager.pagesPerScreen.coerceAtLeast(1)

    /**
     * Pages may be added or removed, so a page's fragment is never assumed to stay in place; one the
     * pager no longer holds (its pages were made again) is made anew
     */
    override fun getItemPosition(item: Any): Int {
        val fragment = item as? ScreenFragment ?: return POSITION_NONE
        val index = pager.pages.indexOf(fragment.screen)
        return if (index >= 0 && index == fragment.page && pager.pageFragments[index] === fragment) index else POSITION_NONE
    }

    private companion object {
        fun fragmentManagerOf(pager: Pager): FragmentManager =
            pager.fragment?.childFragmentManager
                ?: (pager.toolbarActivity ?: pager as? FragmentActivity)?.supportFragmentManager
                ?: throw IllegalArgumentException("A pager is a fragment or an activity")
    }
}
