/*
 * An abstract activity base for a paged screen: it holds the pager state (page ids, titles, icons,
 * colors, names, created fragments, current and restored page) and exposes it through the Pager
 * interface, handing most pager behaviour to Pager.DefaultImpls. Subclasses add their pages by
 * overriding one of the updatePager steps. onRestoreState runs those steps only while no pages
 * exist, and refreshPages clears the page lists and runs them again. The layout depends on
 * hasTabLayout and isTabLayoutFixed, and the pager and tab views are found through a per-activity
 * view cache.
 */
package com.dorderio.core.activity;

import com.dorderio.flyers.R;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import resources.ResourcesKt;
import common.ScreenId;

import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.fragment.ScreenPagerAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

/**
 * An Activity supporting swiping horizontally between multiple pages via a ViewPager and, optionally, a corresponding TabLayout
 *
 * @see ScreenFragment
 */
public abstract class PagerActivity extends ToolbarActivity implements Pager {
    /**
     * Access to the list of screen fragments created for the pages tracked by this activity, indexed by their page number
     */
    @Override
    public final SparseArray<ScreenFragment> getFragments() { return fragments; }
    /**
     * Keyed by page number, so lookups such as fragments.get(currentPage) return null for a page
     * whose fragment has not been created yet.
     */
    public final SparseArray<ScreenFragment> fragments = new SparseArray<>();

    @Override
    public final List<ScreenId> getPages() {
        return pages;
    }

    /**
     * Screen ids of the pages, cleared together with the title, icon, color and name lists in
     * refreshPages; getCount reports its size.
     */
    public final List<ScreenId> pages = new ArrayList<>();

    @Override
    public final List<String> getPageTitles() {
        return pageTitles;
    }

    public final List<String> pageTitles = new ArrayList<>();

    @Override
    public final List<Integer> getPageIcons() {
        return pageIcons;
    }

    public final List<Integer> pageIcons = new ArrayList<>();

    @Override
    public final List<Integer> getPageColors() {
        return pageColors;
    }

    public final List<Integer> pageColors = new ArrayList<>();

    @Override
    public final List<String> getPageNames() {
        return pageNames;
    }

    public final List<String> pageNames = new ArrayList<>();

    @Override
    public int getInactiveIconColor() {
        // Read from the current theme's iconInactive attribute on every call, so a theme change is
        // picked up without caching.
        return ResourcesKt.getAttributeColor(this, R.attr.iconInactive);
    }

    /**
     * Reset to 0 by refreshPages when it is asked to ignore the saved state; otherwise it keeps
     * whatever value setRestoredPage last stored.
     */
    public int restoredPage;

    public boolean hasTabLayout() {
        // False by default, which selects the plain activity_pager layout in getLayoutResId and
        // skips the tab elevation step in onRestoreState.
        return false;
    }

    @Override
    public int getTabMode() {
        return Pager.DefaultImpls.h(this);
    }

    @Override
    public boolean isTabLayoutFixed() {
        return Pager.DefaultImpls.i(this);
    }

    @Override
    public int getLayoutResId() {
        boolean hasTabLayout = hasTabLayout();

        // Three outcomes: no tabs gives activity_pager; tabs with isTabLayoutFixed() true gives
        // activity_tab_pager_fixed; tabs that are not fixed give activity_tab_pager.
        return !hasTabLayout ?
                R.layout.activity_pager :
                isTabLayoutFixed() ? // When the tabs can be set as fixed
                        R.layout.activity_tab_pager_fixed :
                        R.layout.activity_tab_pager;
    }

    @Override
    public int getTabLayoutId() {
        return ResourcesKt.defaultTabLayoutId(this);
    }

    @CallSuper
    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // The tab layout may be absent even when hasTabLayout() is true, so it is null-checked
        // before its elevation is set to zero.
        if (hasTabLayout()) {
            TabLayout tabLayout = getTabLayout();

            if (tabLayout != null)
                tabLayout.setElevation(0f);
        }

        // Pages are added only while the list is empty, so a restore after pages already exist
        // does not add them a second time.
        if (getPages().isEmpty())
            updatePager();

        // Runs after the pages exist, so the call to Pager.DefaultImpls sees the full page list
        // together with the saved state.
        Pager.DefaultImpls.f(this, savedInstanceState, 0, 2, null);
    }

    /**
     * Adds the activity's pages (addPage); runs before the pager is set up, while it has none. The
     * activities name this step five ways: updatePager, addPagesForTabs, createPages, addPages and
     * addPagerScreens, each of which leads to the next.
     */
    public void updatePager() {
        addPagesForTabs();
    }

    /** Same as {@link #updatePager} */
    public void addPagesForTabs() {
        createPages();
    }

    /** Same as {@link #updatePager} */
    public void createPages() {
        addPages();
    }

    /** Same as {@link #updatePager} */
    public void addPages() {
        addPagerScreens();
    }

    /** Same as {@link #updatePager}; adds no page here */
    public void addPagerScreens() { }

    /** The fragment of the page of {@code page} at {@code position} was made and prepared */
    public void onPageAdded(int position, ScreenId page, ScreenFragment pageFragment) { }

    /**
     * Adds the pages again ({@link #updatePager}) in place of the current ones.
     * @param ignoreSavedState the page restored from saved state no longer counts
     * @param resetSelectedPage the pager goes back to the first page
     */
    public void refreshPages(boolean ignoreSavedState, boolean resetSelectedPage) {
        // All five page lists are emptied before updatePager runs, because addPage appends;
        // without this each refresh would add the pages again. The fragments array is left as it
        // is.
        pages.clear();
        pageTitles.clear();
        pageIcons.clear();
        pageColors.clear();
        pageNames.clear();
        // With ignoreSavedState false, restoredPage keeps its value and can still select the
        // previously restored page after the refresh.
        if (ignoreSavedState)
            restoredPage = 0;

        updatePager();

        // Called after the new pages exist, passing resetSelectedPage on and false as the second
        // argument.
        onPagesChanged(resetSelectedPage, false);
    }

    @CallSuper
    @Override
    public void onVisibilityChanged(boolean visible, boolean firstTimeInThisInstance) {
        Pager.DefaultImpls.n(this, visible, firstTimeInThisInstance);
    }

    @Override
    public final boolean isInitialized() {
        return initialized;
    }

    @Override
    public final void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean initialized;

    @Override
    public final boolean isReady() {
        return ready;
    }

    @Override
    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean ready;

    @Override
    public final boolean isTabsVisible() {
        return tabsVisible;
    }

    @Override
    public final void setTabsVisible(boolean tabsVisible) {
        this.tabsVisible = tabsVisible;
    }

    public boolean tabsVisible;

    /**
     * The current page index
     */
    @Override
    public final int getCurrentPage() {
        return currentPage;
    }

    @Override
    public final void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int currentPage;

    @Override
    public boolean tryPopCurrentScreen() {
        // Short-circuit: the Pager.DefaultImpls call runs only when the toolbar activity could not
        // pop a screen itself.
        return super.tryPopCurrentScreen() || Pager.DefaultImpls.k(this);
    }

    @Override
    public boolean isPagingEnabled() {
        // Paging is off by default; subclasses override this to return true.
        return false;
    }

    @Override
    public void selectPage(int position) {
        Pager.DefaultImpls.v(this, position);
    }

    @Override
    public void refreshNavigation() {
        super.refreshNavigation();

        // Only when the inherited currentScreen is null is the fragment at the current page key
        // told to re-evaluate its scroll; a page with no fragment yet is skipped.
        if (currentScreen == null) {
            ScreenFragment fragment = fragments.get(currentPage);
            if (fragment != null)
                fragment.notifyScrollChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Pager.DefaultImpls.z(this);
    }

    //region Tabs

    @Override
    public TabLayout getTabLayout() {
        return (TabLayout) findCachedView(R.id.tl);
    }

    @Override
    public final void setTabsEnabled(boolean enable) { }

    /**
     * Hands the tab view to the given callback together with this pager
     */
    @Override
    public void customizeTab(int position, View tab, View tabIcon, Function2<? super Pager, ? super View, Unit> callback) {
        // The tabIcon view and the position are not passed to the callback; it receives only this
        // pager and the tab view.
        callback.invoke(this, tab);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset is stored in the inherited field before it is forwarded, so later reads see
        // the latest value.
        this.verticalOffset = verticalOffset;

        ScreenFragment f = getCurrentScreen();
        if (f != null)
            f.onOffsetChanged(appBarLayout, verticalOffset);

        {
            SparseArray<ScreenFragment> fragments = getFragments();
            int n = fragments.size();

            // Every created page fragment receives the offset as well, in SparseArray key order,
            // not just the current screen.
            for (int i = 0; i < n; ++i) {
                int screen = fragments.keyAt(i);
                ScreenFragment fragment = fragments.valueAt(i);
                fragment.onOffsetChanged(appBarLayout, verticalOffset);
            }
        }
    }

    @Override
    public void updateLayout() {
        Pager.DefaultImpls.z(this);
    }

    //endregion

    //region Pages

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Pager.DefaultImpls.u(this, outState);
    }

    @Override
    public void refresh() {
        Pager.DefaultImpls.t(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Pager.DefaultImpls.q(this);
    }

    @Override
    public PagerAdapter createAdapter() {
        return new ScreenPagerAdapter(this);
    }

    @Override
    public PagerAdapter getAdapter2() {
        PagerAdapter adapter = getViewPager().getAdapter();
        // Precondition: the view pager must already have an adapter, otherwise this throws
        // NullPointerException instead of returning null.
        if (adapter == null) throw new NullPointerException();
        return adapter;
    }

    @Override
    public int getPagesPerScreen() {
        // One page is shown per screen by default.
        return 1;
    }

    @Override
    public int getRestoredPage() {
        return restoredPage;
    }

    @Override
    public void setRestoredPage(int restoredPage) {
        this.restoredPage = restoredPage;
    }

    @Override
    public final void initPages(Bundle savedInstanceState, int requestIfFragmentNotExists) {
        Intent intent = getIntent();
        // The launching intent may name a starting page in the "first_page" extra; when the extra
        // is absent the value is -1.
        int initialIndex = intent.getIntExtra("first_page", -1);

        Pager.DefaultImpls.e(this, savedInstanceState, initialIndex);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        Pager.DefaultImpls.p(this, position);
    }

    @Override
    public void onPageFragmentAttached(int pageIndex, ScreenId screen, ScreenFragment fragment) {
        // The fragment is prepared before onPageAdded runs, so a subclass hook always gets a
        // prepared fragment.
        Pager.DefaultImpls.preparePageFragment(this, screen, fragment);
        onPageAdded(pageIndex, screen, fragment);
    }

    @Override
    public final void addPage(ScreenId screen, int requestIfFragmentNotExists, int iconResId, int colorResId, String name, int requestFlags) {
        Pager.DefaultImpls.a(this, screen, requestIfFragmentNotExists, iconResId, colorResId, name, requestFlags);
    }

    @Override
    public final void addTitledPage(ScreenId screen, String title, int requestIfFragmentNotExists, int iconResId, String name, int requestFlags) {
        Pager.DefaultImpls.b(this, screen, title, requestIfFragmentNotExists, iconResId, name, requestFlags);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public final void removePage(ScreenId screen) {
        Pager.DefaultImpls.w(this, screen);
    }

    @Override
    public int getCount() {
        // Counts the pages in the page list, not the created fragments, which may be fewer.
        return getPages().size();
    }

    @Override
    public final int getPageIndex(ScreenId screen) {
        return Pager.DefaultImpls.j(this, screen);
    }

    /** The id of the pager view ({@link #getViewPager()}) that holds the pages. */
    protected final int pagerId = R.id.vp;

    @Override
    public ViewPager getViewPager() {
        ViewPager vp = (ViewPager) findCachedView(R.id.vp);
        return vp;
    }

    @Override
    public boolean setPagingEnabled(boolean enable) {
        return Pager.DefaultImpls.x(this, enable);
    }

    @Override
    public int getInitialPage() {
        return Pager.DefaultImpls.g(this);
    }

    @Override
    public final Fragment getRootFragment() {
        // This activity has no root fragment; it returns null.
        return null;
    }

    @Override
    public ToolbarActivity getToolbarActivity() {
        return this;
    }

    //endregion

    private HashMap viewCache;

    public View findCachedView(int id) {
        // The cache is created lazily on first lookup and lives as long as the activity.
        if (viewCache == null) viewCache = new HashMap();
        View view = (View) viewCache.get(id);
        // A view that findViewById cannot find is stored as null and looked up again on the next
        // call, since get also returns null for it.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
