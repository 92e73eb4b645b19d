/*
 * Lists the navigation drawer entries. Each has a title string resource, a root flag, flags for
 * the upgrade carousel and scroll container, and an optional test key. The shorter constructors
 * fill in defaults by chaining down to the five-argument one. An item finds its screen by matching
 * its name against Config.screens and its menu item id through an id resource keyed by its name,
 * and it goes into an Intent as its ordinal.
 */
package com.dorderio.app;

import android.content.Intent;
import android.view.MenuItem;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.mainNavigationHeader;
import com.dorderio.core.base.Config;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.flyers.R;
import com.google.android.material.navigation.NavigationView;

import java.util.NoSuchElementException;
import java.util.Objects;

import common.DrawerEntry;
import com.dorderio.app.model.Labeled;
import resources.ResourcesKt;
import common.ScreenId;

public enum DrawerItem implements DrawerEntry {
    /**
     * PDFS, VIDEOS and PROJECTS override getScreen to return Screen.USER_PROJECTS directly,
     * skipping the name lookup in the base getScreen.
     */
    PDFS(R.string.my_pdfs, true, true) {
        private final Screen screen = Screen.USER_PROJECTS;
        @Override
        public ScreenId getScreen() {
            return screen;
        }
    },
    IMPORT_PDF(R.string.plus_pdf, true),
    CONVERT(R.string.convert, true),
    VIDEOS(R.string.my_videos, true, true) {
        private final Screen screen = Screen.USER_PROJECTS;
        @Override
        public ScreenId getScreen() {
            return screen;
        }
    },
    /**
     * The carousel flag is read from isFlyrFlavor once, when the enum is initialised, and does not
     * change afterwards.
     */
    PROJECTS(R.string.my_projects, true, UsageKt.isFlyrFlavor()) {
        private final Screen screen = Screen.USER_PROJECTS;
        @Override
        public ScreenId getScreen() {
            return screen;
        }
    },
    CREATE(R.string.templates, true),
    IMAGES(R.string.images, true),
    SCHEDULE(R.string.my_posts, true),
    /**
     * Reads the stored title first, then swaps in R.string.assets when isFlagshipApp is true.
     */
    BRAND_ASSETS(R.string.my_assets, true) {
        @Override
        public int getTitleId() {
            final int titleId = super.getTitleId();

            return UsageKt.isFlagshipApp() ? R.string.assets : titleId;
        }
    },
    QUICK_BOOKS(R.string.quick_books, true),
    MORE(R.string.more, true),
    /**
     * Entries from SETTINGS on are not roots, show neither carousel nor scroll container, and
     * carry a test key from mainNavigationHeader.
     */
    SETTINGS(R.string.settings, false, false, mainNavigationHeader.button.settings.INSTANCE),
    TEAM(R.string.team, false, false, mainNavigationHeader.button.team.INSTANCE),
    REPORT_ISSUE(R.string.report_an_issue, false, false, mainNavigationHeader.button.reportIssue.INSTANCE),
    REQUEST_FEATURE(R.string.request_a_feature, false, false, mainNavigationHeader.button.requestFeature.INSTANCE),
    RATE(R.string.rate_s, false, false, mainNavigationHeader.button.rateApp.INSTANCE),
    HELP_CENTER(R.string.help_center, false, false, mainNavigationHeader.button.helpCenter.INSTANCE),
    TERMS(R.string.terms_of_service, false, false, mainNavigationHeader.button.terms.INSTANCE),
    PRIVACY(R.string.privacy_policy, false, false, mainNavigationHeader.button.privacy.INSTANCE);

    private final int titleId;
    private final boolean isRoot;
    private final boolean showUpgradeCarousel;
    private final boolean showScrollContainer;
    private final TestKey testKey;

    DrawerItem(final int titleId, final boolean isRoot, final boolean showUpgradeCarousel, final boolean showScrollContainer, final TestKey testKey) {
        this.titleId = titleId;
        this.isRoot = isRoot;
        this.showUpgradeCarousel = showUpgradeCarousel;
        this.showScrollContainer = showScrollContainer;
        this.testKey = testKey;
    }

    // The scroll container is shown whenever the upgrade carousel is.
    DrawerItem(final int titleId, final boolean isRoot, final boolean showUpgradeCarousel, final TestKey testKey) {
        this(titleId, isRoot, showUpgradeCarousel, showUpgradeCarousel, testKey);
    }

    /**
     * Sets testKey to null. With the two-argument form below, the carousel flag is also false, so
     * IMPORT_PDF(R.string.plus_pdf, true) ends with both flags false and no test key.
     */
    DrawerItem(final int titleId, final boolean isRoot, final boolean showUpgradeCarousel) {
        this(titleId, isRoot, showUpgradeCarousel, null);
    }

    DrawerItem(final int titleId, final boolean isRoot) {
        this(titleId, isRoot, false);
    }

    /** The designs entry, under the name the template automation code uses. */
    public static final DrawerItem projects = PROJECTS;

    /** The designs entry ({@link #projects}), for callers that ask for it with a call */
    public static DrawerItem projectsItem() {
        return projects;
    }

    @Override
    public String getLabel() {
        return Labeled.DefaultImpls.getLabel(this);
    }

    /**
     * toIntent stores this ordinal, so reordering or inserting constants changes the index a
     * receiver reads back.
     */
    @Override
    public int getIndex() {
        return ordinal();
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public int getTitleId() {
        return titleId;
    }

    public final boolean getShowUpgradeCarousel() {
        return showUpgradeCarousel;
    }

    @Override
    public boolean isRoot() {
        return isRoot;
    }

    public final boolean getShowScrollContainer() {
        return showScrollContainer;
    }

    @Override
    public boolean isPremium() {
        // Every entry reports itself as premium; no constant overrides this.
        return true;
    }

    /**
     * Null for every constant built with two or three arguments, i.e. all entries before SETTINGS.
     */
    public final TestKey getTestKey() {
        return testKey;
    }

    /** Same as {@link #getScreen} */
    public final ScreenId getScreenId() {
        return getScreen();
    }

    // The single configured screen whose name equals this item's name.
    @Override
    public ScreenId getScreen() {
        // The loop scans the whole array even after a match so that a second match is caught. It
        // throws IllegalArgumentException on two matches and NoSuchElementException on none.
        ScreenId match = null;
        boolean found = false;
        for (ScreenId screen : Config.screens) {
            if (Objects.equals(screen.getName(), getName())) {
                if (found) {
                    throw new IllegalArgumentException("Array contains more than one matching element.");
                }
                match = screen;
                found = true;
            }
        }
        if (!found) {
            throw new NoSuchElementException("Array contains no element matching the predicate.");
        }
        return match;
    }

    @Override
    public Intent toIntent() {
        // Stores getIndex under "extra_drawer_item"; e.g. SCHEDULE is stored as 7.
        return new Intent().putExtra("extra_drawer_item", getIndex());
    }

    @Override
    public MenuItem getMenuItemToSelect(final NavigationView navigationView) {
        // Looks the item up by getMenuItemId; Menu.findItem returns null when the menu has no item
        // with that id.
        return navigationView.getMenu().findItem(getMenuItemId());
    }

    // Menu item id taken from the "id" resource named after this item.
    @Override
    public int getMenuItemId() {
        // The key comes from this constant's name through toResourceKey, so each drawer menu item
        // needs an id resource matching that key.
        return ResourcesKt.getResourceId(HelpersKt.toResourceKey(getName()), "id", null, 2);
    }
}
