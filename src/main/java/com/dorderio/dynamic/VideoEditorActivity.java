/*
 * Fills in the StickerViewEditorActivity hooks with empty bodies or fixed values and refuses every
 * element action. It adds a lazily built cache of views looked up by id.
 */
package com.dorderio.dynamic;

import android.view.View;

import com.dorderio.app.activity.main.StickerViewEditorActivity;
import com.dorderio.app.model.EditorElement;

import java.util.HashMap;
import java.util.List;

import com.dorderio.app.model.ElementAction;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class VideoEditorActivity extends StickerViewEditorActivity {

    @Override
    public int getLayersLayoutId() {
        return 0;
    }

    @Override
    public float getDefaultScale() {
        return 1f;
    }

    @Override
    public void updateTopBar() { }

    @Override
    public boolean tryApplyElementAction(ElementAction action, int toIndex, ElementAction to, int fromIndex, boolean vibrateOnSuccess, List<EditorElement> withListFromIndex, Function0<Unit> onApplied) {
        // Refuses the action without calling onApplied.
        return false;
    }

    @Override
    public void onPullOutOpened() { }

    @Override
    public void onPullOutClosed() { }

    @Override
    public void onLayersUpdated() { }

    @Override
    public void onSelectionCleared() { }

    /**
     * Created on the first lookup; nothing in this class clears it.
     */
    public HashMap<Integer, View> viewCache47;
    @Override
    public View getCachedView(int childId) {
        if (this.viewCache47 == null)
        {
            this.viewCache47 = new HashMap<>();
        }
        View localView = this.viewCache47.get(childId);
        // findViewById may return null. That null is stored too, but because get then returns null
        // again, the lookup is retried on the next call.
        if (localView == null)
        {
            localView = this.findViewById(childId);
            this.viewCache47.put(childId, localView);
        }

        return localView;
    }

}
