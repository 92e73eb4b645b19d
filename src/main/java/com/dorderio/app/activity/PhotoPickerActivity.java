/*
 * Builds the tabs of an image picker from four inputs: the picking flow, the brand kit context,
 * whether the active company allows stock content, and which app is running. onCreate reads the
 * brand kit context from an ordinal intent extra before the superclass runs, then sets a logo or
 * icon title. getPageCount gives the tab index that getRestoredPage and getDefaultTab return, so
 * it must stay in step with the pages addPages adds. As each page fragment attaches,
 * onPageFragmentAttached copies the GIF flag and a brand kit context into the fragment's
 * arguments.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import resources.ResourcesKt;
import common.ScreenId;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.imagePicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.flyers.R;

import f0.FragmentUtils;

import java.util.HashMap;

public final class PhotoPickerActivity extends MediaPickerActivity {
    /**
     * Created on first use by findCachedView and keyed by boxed view id.
     */
    public HashMap viewCache;
    /**
     * Set only in onCreate from the argBrandKitContext ordinal. It stays null when that extra is
     * missing or negative, and null changes which pages, titles and fragment arguments are used.
     */
    public BrandKitContext brandKitContext;
    /**
     * Starts as LIBRARY_IMAGE until setPickingFlow replaces it. Its name is tested for a "LIBRARY"
     * prefix and for "IMAGE" or "BACKGROUND" substrings.
     */
    public MediaPickingFlow pickingFlow = MediaPickingFlow.LIBRARY_IMAGE;

    /**
     * Used as a tab index by getRestoredPage and getDefaultTab, so it has to change together with
     * addPages. LIBRARY flows give 6 when the context offers brand kit pages (for LIBRARY_ICON,
     * only in the Dorderio app) and 5 otherwise. Other flows give 6. Each is 1 less in the video
     * app.
     */
    public final int getPageCount() {
        // Example: LIBRARY_LOGO, a context that offers brand kit pages, inside the video app: the
        // inner test gives 6, and 6 - 1 = 5.
        BrandKitContext context;
        // The video app has no "previously uploaded" page
        return (this.pickingFlow.name().startsWith("LIBRARY") ? ((context = this.brandKitContext) != null && context.offersBrandKitPages() && (this.pickingFlow != MediaPickingFlow.LIBRARY_ICON || UsageKt.isDorderioApp())) ? 6 : 5 : 6) - (UsageKt.isFlyrVideoApp() ? 1 : 0);
    }

    /**
     * Looks a view up with findViewById only when the map has no non-null entry for the id. A
     * stored null lookup is repeated on the next call.
     */
    @Override
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View found = findViewById(i);
        this.viewCache.put(Integer.valueOf(i), found);
        return found;
    }

    @Override
    public void addPages() {
        // A stock page is added only when the company allows stock. IMAGE and BACKGROUND flows get
        // photo stock, LOGO and ICON library flows get element stock, and other flows get none.
        if (UsageKt.getActiveCompanyOrDefault().isStockAllowed()) {
            if (this.pickingFlow.name().contains("IMAGE") || this.pickingFlow.name().contains("BACKGROUND")) {
                addPage(Screen.ONLINE_PHOTO_PICKER, R.string.stock, 0, 0, imagePicker.button.stock.INSTANCE.getKey(), -1);
            } else {
                MediaPickingFlow mediaPickingFlow = this.pickingFlow;
                if (mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO || mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON) {
                    addPage(Screen.ONLINE_ELEMENT_PICKER, R.string.stock, 0, 0, imagePicker.button.stock.INSTANCE.getKey(), -1);
                }
            }
        }
        addPage(Screen.DEVICE_PHOTO_PICKER, R.string.gallery, 0, 0, imagePicker.button.gallery.INSTANCE.getKey(), -1);
        // Uses the workspace title only for a company context. A null context falls back to
        // my_assets.
        String assetsTitle = ResourcesKt.getString((this.brandKitContext == null || !this.brandKitContext.isCompany()) ? R.string.my_assets : R.string.workspace_assets);
        if (!this.pickingFlow.name().startsWith("LIBRARY")) {
            BrandKitContext currentContext = this.brandKitContext;
            // Without a context, two pages share BRAND_KIT_IMAGES, and the company one is added
            // only in the Dorderio app. onPageFragmentAttached tells them apart by position.
            if (currentContext != null) {
                addPageByTitle(Screen.BRAND_KIT_IMAGES, assetsTitle, 0, 0, ((currentContext == null || !currentContext.isCompany()) ? imagePicker.button.brandKit.INSTANCE : imagePicker.button.companyAssets.INSTANCE).getKey(), -1);
            } else {
                Screen screen = Screen.BRAND_KIT_IMAGES;
                addPage(screen, R.string.my_assets, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
                if (UsageKt.isDorderioApp()) {
                    addPage(screen, R.string.workspace_assets, 0, 0, imagePicker.button.companyAssets.INSTANCE.getKey(), -1);
                }
            }
        } else {
            BrandKitContext libraryContext = this.brandKitContext;
            // Library flows get a brand kit page only when the context offers one. LOGO also needs
            // offersLogos, and any flow not listed adds nothing.
            if (libraryContext != null && libraryContext.offersBrandKitPages()) {
                switch (this.pickingFlow) {
                    case LIBRARY_IMAGE:
                        addPageByTitle(Screen.BRAND_KIT_IMAGES, assetsTitle, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
                        break;
                    case LIBRARY_BACKGROUND:
                        addPageByTitle(Screen.BRAND_KIT_IMAGES, assetsTitle, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
                        break;
                    case LIBRARY_LOGO: {
                        BrandKitContext logoContext = this.brandKitContext;
                        if (logoContext.offersLogos()) {
                            addPageByTitle(Screen.BRAND_KIT_LOGOS, assetsTitle, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
                        }
                        break;
                    }
                    case LIBRARY_ICON:
                        addPageByTitle(Screen.BRAND_KIT_ICONS, assetsTitle, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
                        break;
                    default:
                        break;
                }
            }
        }
        addPage(Screen.FACEBOOK_PHOTO_PICKER, R.string.facebook, 0, 0, imagePicker.button.facebook.INSTANCE.getKey(), -1);
        // Leaving out this page in the video app is why getPageCount subtracts 1 there.
        if (!UsageKt.isFlyrVideoApp()) {
            addPage(Screen.PLATFORM_PHOTO_PICKER, R.string.previously_uploaded, 0, 0, imagePicker.button.previouslyUploaded.INSTANCE.getKey(), -1);
        }
        addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, 0, 0, imagePicker.button.more.INSTANCE.getKey(), -1);
    }

    @Override
    public int getRestoredPage() {
        // The "ADD_EXTRA" item key opens the tab at the getPageCount index. Any other key defers
        // to the superclass.
        return "ADD_EXTRA".equals(this.getItemKey()) ? getPageCount() : super.getRestoredPage();
    }

    /**
     * Only records the index. getRestoredPage ignores it when the item key is "ADD_EXTRA".
     */
    @Override
    public void setRestoredPage(int i) {
        this.restoredPage = i;
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Rebroadcasts the request code, result code and intent as a cmdPickerOnActivityResult
        // event, after the superclass has handled them.
        new Event("cmdPickerOnActivityResult", null, i, null, Integer.valueOf(i2), intent, null, null, null, null, null, 1994).send(0L);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // -1 is the default when the extra is absent, and any negative value leaves the context
        // null.
        int intExtra = getIntent().getIntExtra("argBrandKitContext", -1);
        if (intExtra > -1) {
            this.brandKitContext = BrandKitContext.values()[intExtra];
        }
        super.onCreate(bundle);
        BrandKitContext currentContext = this.brandKitContext;
        // Logotype and logomark titles apply only when the context offers brand kit pages. Other
        // cases keep whatever title the superclass set.
        if (currentContext != null && currentContext.offersBrandKitPages()) {
            if (this.pickingFlow == MediaPickingFlow.LIBRARY_LOGO) {
                setTitle(R.string.logotype);
            } else if (this.pickingFlow == MediaPickingFlow.LIBRARY_ICON) {
                setTitle(R.string.logomark);
            }
        }
    }

    @Override
    public int getDefaultTab() {
        MediaPickingFlow mediaPickingFlow = this.pickingFlow;
        // Logo and icon flows open at the getPageCount index. Every other flow opens on tab 0.
        return (mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO || mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON) ? getPageCount() : 0;
    }

    @Override
    public void onPageFragmentAttached(int i, ScreenId screenId, ScreenFragment screenFragment) {
        super.onPageFragmentAttached(i, screenId, screenFragment);
        // Copied to every page and defaults to false when the intent lacks it.
        FragmentUtils.getArgs(screenFragment).putBoolean("argOfferSeparateGifOption", getIntent().getBooleanExtra("argOfferSeparateGifOption", false));
        // A known context is always passed on. For non-library flows without one, a page at a
        // position past the index getPageIndex reports for its screen gets COMPANY_ASSETS,
        // otherwise USER_ASSETS. Library flows without a context pass none.
        if (this.brandKitContext != null) {
            FragmentUtils.getArgs(screenFragment).putInt("argBrandKitContext", this.brandKitContext.ordinal());
        } else if (!this.pickingFlow.name().startsWith("LIBRARY")) {
            FragmentUtils.getArgs(screenFragment).putInt("argBrandKitContext", (i > getPageIndex(screenId) ? BrandKitContext.COMPANY_ASSETS : BrandKitContext.USER_ASSETS).ordinal());
        }
    }

    @Override
    public MediaPickingFlow getPickingFlow() {
        return this.pickingFlow;
    }

    /**
     * Replaces the flow that addPages, getPageCount, getDefaultTab and onPageFragmentAttached
     * branch on.
     */
    @Override
    public void setPickingFlow(MediaPickingFlow mediaPickingFlow) {
        this.pickingFlow = mediaPickingFlow;
    }
}
