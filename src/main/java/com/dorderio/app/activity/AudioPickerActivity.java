/*
 * Audio-only media picker with two tabs, one for audio on the device and one for other media
 * sources. It starts with the AUDIO flow and passes the caller's flag for turning off online
 * options on to each page.
 */
package com.dorderio.app.activity;

import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.utilities.test.audioPicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.flyers.R;

import java.util.HashMap;

import common.ScreenId;

import f0.FragmentUtils;

public final class AudioPickerActivity extends MediaPickerActivity {
    public HashMap _$_findViewCache2;
    /**
     * Default flow; the base onCreate replaces it when the intent carries argMediaPickingFlow.
     */
    public MediaPickingFlow pickingFlow = MediaPickingFlow.AUDIO;

    @Override
    public void addPagerScreens() {
        final int i = R.string.gallery;
        final String str = audioPicker.button.gallery.INSTANCE.getKey();
        addPage(Screen.DEVICE_AUDIO_PICKER, i, 0, 0, str, -1);
        final int i2 = R.string.more;
        final String str2 = audioPicker.button.more.INSTANCE.getKey();
        addPage(Screen.MEDIA_SOURCE_PICKER, i2, 0, 0, str2, -1);
    }

    @Override
    public void onPageAdded(final int position, final ScreenId page, final ScreenFragment pageFragment) {
        super.onPageAdded(position, page, pageFragment);
        // Runs after the base hook has put the flow name into the arguments; a missing extra
        // counts as false.
        FragmentUtils.arguments(pageFragment).putBoolean("argDisableOnlineOptions", getIntent().getBooleanExtra("argDisableOnlineOptions", false));
    }

    @Override
    public MediaPickingFlow getPickingFlow() {
        return this.pickingFlow;
    }

    @Override
    public void setPickingFlow(MediaPickingFlow mediaPickingFlow) {
        this.pickingFlow = mediaPickingFlow;
    }

    @Override
    public View _$_findCachedViewById(final int i) {
        if (this._$_findViewCache2 == null) {
            this._$_findViewCache2 = new HashMap();
        }
        View findViewById = (View) this._$_findViewCache2.get(Integer.valueOf(i));
        // A null lookup is stored too, but since get returns null again, the view is searched once
        // more on each call.
        if (findViewById == null) {
            findViewById = findViewById(i);
            this._$_findViewCache2.put(Integer.valueOf(i), findViewById);
        }
        return findViewById;
    }
}
