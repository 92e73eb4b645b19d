/*
 * Base pager activity for choosing images, video or audio, with an online search bar above the
 * tabs. A subclass stores the MediaPickingFlow, and onCreate may replace it from the intent before
 * the base setup runs. The flow then picks the title, the tab key, the argument given to every
 * page and the test keys bound to the search views. The OnlineSearchBox default implementations
 * receive events, page changes and listener setup from here, and reach the search views through a
 * view cache keyed by id.
 */
package com.dorderio.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dorderio.app.fragments.editor.OnlineSearchBox;
import com.dorderio.app.fragments.editor.PersistentPagerActivity;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.audioPicker;
import com.dorderio.app.utilities.test.imagePicker;
import com.dorderio.app.utilities.test.videoPicker;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.flyers.R;
import com.google.android.material.tabs.TabLayout;

import extensions.FragmentExtensions;

import java.util.HashMap;
import java.util.Objects;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import common.ScreenId;

import f0.FragmentUtils;


/**
 * An activity that shows media of a given type along with an online search for such media.
 */
public abstract class MediaPickerActivity extends PersistentPagerActivity implements OnlineSearchBox {
    /**
     * Created on the first lookup; maps view ids to the views found for them.
     */
    public HashMap _$_findViewCache;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_media_picker;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getBrowseView() {
        return _$_findCachedViewById(R.id.rlSearch);
    }

    @Override
    public View getClearButton() {
        return _$_findCachedViewById(R.id.bClear);
    }

    @Override
    public EditText getSearchField() {
        return (EditText) _$_findCachedViewById(R.id.etOnlineSearch);
    }

    @Override
    public ScreenId getScreen() {
        // Returns null instead of throwing when currentPage is outside pages, for example before
        // any page is added.
        return CollectionsKt.getOrNull(pages, currentPage);
    }

    @Override
    public String getTabKey() {
        // Checks video before audio, then the three library flows by name; every other image flow,
        // such as EDITOR_IMAGE, falls through to the generic photo key.
        if (getPickingFlow().b())
            return "Video Picker";
        if (getPickingFlow().a())
            return "Audio Picker";
        if (getPickingFlow() == MediaPickingFlow.LIBRARY_LOGO)
            return "Photo Picker for Logo";
        if (getPickingFlow() == MediaPickingFlow.LIBRARY_ICON)
            return "Photo Picker for Icon";
        if (getPickingFlow() == MediaPickingFlow.LIBRARY_BACKGROUND)
            return "Photo Picker for Background";
        return "Photo Picker";
    }

    @Override
    public int getHint(final int type, final ScreenId screen) {
        // The type argument is not used; the hint depends only on the current screen.
        return OnlineSearchBox.DefaultImpls.getSearchHint(this, screen);
    }

    @Override
    public View getOptionsButton() {
        return _$_findCachedViewById(R.id.bSearchSettings);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Read before super.onCreate so the base setup already sees the requested flow; an extra
        // whose value is null or not a constant name makes this throw.
        if (getIntent().hasExtra("argMediaPickingFlow"))
            setPickingFlow(MediaPickingFlow.valueOf(Objects.requireNonNull(getIntent().getStringExtra("argMediaPickingFlow"))));
        super.onCreate(bundle);
        // Same order as getTabKey, so EDITOR_VIDEO gets the videos title and CONVERT_IMAGE the
        // images title.
        setTitle(getPickingFlow().b() ?
                        R.string.videos :
                getPickingFlow().a() ?
                        R.string.audio :
                getPickingFlow() == MediaPickingFlow.LIBRARY_LOGO ?
                        R.string.logos :
                getPickingFlow() == MediaPickingFlow.LIBRARY_ICON ?
                        R.string.elements :
                getPickingFlow() == MediaPickingFlow.LIBRARY_BACKGROUND ?
                        R.string.backgrounds :
                R.string.images
        );
    }

    @Override
    public void onEventMainThread(final Event event) {
        // The search box sees each event before the shared event handler does.
        OnlineSearchBox.DefaultImpls.onNewSearchString(this, event);
        UtilsKt.handleEvent(this, event);
    }

    @Override
    public void onPageAdded(final int position, final ScreenId page, final ScreenFragment pageFragment) {
        // Every page receives the flow's name as argMediaPickingFlow before it is attached to the
        // pager; AudioPickerActivity reaches this through super before adding its own argument.
        FragmentExtensions.withArguments(pageFragment, new Pair[]{new Pair<>("argMediaPickingFlow", getPickingFlow().name())});
        FragmentUtils.attachToPager(pageFragment, pagerId);
    }

    @Override
    public void onPageSelected(final int position) {
        super.onPageSelected(position);
        // pages and fragments share indexes, so one position selects both the screen id and its
        // fragment.
        OnlineSearchBox.DefaultImpls.onScreenChanged(this, position, pages.get(position), fragments.get(position));
    }

    @Override
    public void onRestoreState(final Bundle savedInstanceState) {
        // Elevations are set to zero before the base restore, so neither the tab bar nor the
        // search bar casts a shadow.
        TabLayout i = getTabLayout();
        if (i != null)
            i.setElevation(0);
        RelativeLayout rlSearch = (RelativeLayout) _$_findCachedViewById(R.id.rlSearch);
        if (rlSearch != null)
            rlSearch.setElevation(0);
        super.onRestoreState(savedInstanceState);
        // Listeners are set after the pages are restored; the test keys below are chosen by media
        // type, and every flow that is neither video nor audio gets the image keys.
        OnlineSearchBox.DefaultImpls.setupListeners(this);
        (getPickingFlow().b() ?
                videoPicker.textField.search.INSTANCE :
            getPickingFlow().a() ?
                audioPicker.textField.search.INSTANCE :
                imagePicker.textField.search.INSTANCE
        ).set(getSearchField());
        (getPickingFlow().b() ?
                videoPicker.button.clearSearch.INSTANCE :
            getPickingFlow().a() ?
                audioPicker.button.clearSearch.INSTANCE :
                imagePicker.button.clearSearch.INSTANCE
        ).set(getClearButton());
        // Only image flows have a search settings key; for video and audio this stays null, and
        // the options button gets no key.
        final TestKey optionsButtonTest = getPickingFlow().b() || getPickingFlow().a() ? null : imagePicker.button.searchSettings.INSTANCE;
        if (optionsButtonTest != null)
            optionsButtonTest.set(getOptionsButton());
    }

    public abstract MediaPickingFlow getPickingFlow();

    public abstract void setPickingFlow(final MediaPickingFlow mediaPickingFlow);

    /**
     * Ids whose lookup returned null are cached as null and looked up again on the next call.
     */
    @Override
    public View _$_findCachedViewById(final int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View findViewById = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (findViewById == null) {
            findViewById = findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), findViewById);
        }
        return findViewById;
    }
}
