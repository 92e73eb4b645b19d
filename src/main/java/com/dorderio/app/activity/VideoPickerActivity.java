/*
 * A video picker with two tabs, the device gallery and more sources. Three boolean intent options
 * are copied into the arguments of each page fragment as it attaches.
 */
package com.dorderio.app.activity;

import android.view.View;

import common.ScreenId;

import com.dorderio.app.Screen;
import com.dorderio.app.utilities.test.videoPicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.flyers.R;

import f0.FragmentUtils;

import java.util.HashMap;

public final class VideoPickerActivity extends MediaPickerActivity {
    /**
     * Created lazily by findCachedView and keyed by boxed view id.
     */
    public HashMap viewCache;
    /**
     * Defaults to VIDEO. In this class it is read only through getPickingFlow.
     */
    public MediaPickingFlow pickingFlow = MediaPickingFlow.VIDEO;

    /**
     * Calls findViewById only on a cache miss. A null result is stored but looked up again next
     * time.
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
        addPage(Screen.DEVICE_VIDEO_PICKER, R.string.gallery, 0, 0, videoPicker.button.gallery.INSTANCE.getKey(), -1);
        addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, 0, 0, videoPicker.button.more.INSTANCE.getKey(), -1);
    }

    @Override
    public void onPageFragmentAttached(int i, ScreenId screenId, ScreenFragment screenFragment) {
        super.onPageFragmentAttached(i, screenId, screenFragment);
        // Each flag defaults to false when its extra is missing and is copied on every attach.
        FragmentUtils.getArgs(screenFragment).putBoolean("argDisableOnlineOptions", getIntent().getBooleanExtra("argDisableOnlineOptions", false));
        FragmentUtils.getArgs(screenFragment).putBoolean("argOfferVideoTransitions", getIntent().getBooleanExtra("argOfferVideoTransitions", false));
        FragmentUtils.getArgs(screenFragment).putBoolean("argOfferSeparateGifOption", getIntent().getBooleanExtra("argOfferSeparateGifOption", false));
    }

    @Override
    public MediaPickingFlow getPickingFlow() {
        return this.pickingFlow;
    }

    @Override
    public void setPickingFlow(MediaPickingFlow mediaPickingFlow) {
        this.pickingFlow = mediaPickingFlow;
    }
}
