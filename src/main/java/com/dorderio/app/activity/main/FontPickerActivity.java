/*
 * Shows a paged font picker whose pages depend on the app variant and on a restrictions JSON
 * passed with the launching intent, and closes itself once a font is chosen. onCreate swaps the
 * empty restrictions object for the parsed "argRestrictions" extra, and addPages reads it to
 * decide whether to add the stock page. Each attached page fragment gets all the intent extras
 * plus a brand-kit context ordinal. Font requests are stopped each time the activity pauses.
 */
package com.dorderio.app.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;

import resources.ResourcesKt;
import common.ScreenId;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.Fonts;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.fontPicker;
import com.dorderio.core.activity.PagerActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.flyers.R;

import f0.FragmentUtils;

import java.util.Objects;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorderio.app.model.FontSelection;

public final class FontPickerActivity extends PagerActivity {
    /**
     * Starts as an empty object and is replaced in onCreate only when the intent carries an
     * "argRestrictions" extra.
     */
    public JSONObject restrictions;

    public FontPickerActivity() {
        // Reads the shared HTTP client; the value itself is not used
        OkHttpClient client = UtilsKt.getOkHttpClient();
        restrictions = new JSONObject();
    }

    @Override
    public void addPages() {
        Screen screen = Screen.FONT_PICKER;
        // This first page is added in every app variant.
        addPage(screen, R.string.my_assets, 0, 0, fontPicker.button.brandKit.INSTANCE.getKey(), -1);

        if (UsageKt.isDorderioApp()) {
            addPage(screen, R.string.workspace_assets, 0, 0, fontPicker.button.companyAssets.INSTANCE.getKey(), -1);

            // The stock page depends on the "function_use_dorderio_font" restriction. The other
            // two pages do not.
            if (UtilsKt.getBooleanOrTrue(restrictions, "function_use_dorderio_font"))
                addPageByTitle(screen, ResourcesKt.getString(R.string.stock),  0, 0, fontPicker.button.stock.INSTANCE.getKey(), -1);
        } else {
            // Outside the Dorderio app only the first page is added, so the tab strip is hidden.
            HorizontalScrollView tabLayout = getTabLayout();
            if (tabLayout != null) tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("argRestrictions")) {
            String header = getIntent().getStringExtra("argRestrictions");
            try {
                // If the extra holds malformed JSON, the JSONException is rethrown unchecked and
                // leaves onCreate, instead of falling back to the empty object.
                restrictions = new JSONObject(header);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }
    }

    public final void onEventMainThread(Event event) {
        // Only a "cmdFontSelected" event whose data is a FontSelection closes the picker. Any
        // other event is ignored.
        if (Objects.equals(event.getCommand(), "cmdFontSelected") && event.getData() instanceof FontSelection)
            finish();
    }

    @Override
    public void onPause() {
        // Stops this activity's font request work each time it leaves the foreground, before the
        // base class pauses.
        Fonts.INSTANCE.quitRequestThread(this);
        super.onPause();
    }

    @Override
    public void onPageFragmentAttached(int tapTargetPageIndex, ScreenId page, ScreenFragment pageFragment) {
        Pager.DefaultImpls.preparePageFragment(this, page, pageFragment);

        Intent intent = getIntent();
        Bundle args = intent.getExtras();
        // Copies every intent extra into the fragment's arguments, so each page sees the same
        // launch data.
        if (args != null)
            FragmentUtils.getOrCreateArguments(pageFragment).putAll(args);

        // The context is set only for tap indices 0 and 1. An index above the FONT_PICKER page
        // index gives COMPANY_ASSETS, and anything else gives USER_ASSETS. For example, with a
        // page index of 0, tap index 1 gives COMPANY_ASSETS and 0 gives USER_ASSETS. The value is
        // stored as an ordinal, so readers must map it back by position.
        if (tapTargetPageIndex < 2)
            FragmentUtils.getOrCreateArguments(pageFragment).putInt("argBrandKitContext", (page == Screen.FONT_PICKER && tapTargetPageIndex > getPageIndex(page) ? BrandKitContext.COMPANY_ASSETS : BrandKitContext.USER_ASSETS).ordinal());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so this throws the original exception as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)", and the
        // method never returns normally.
        throw (T) thrown;
    }
}
