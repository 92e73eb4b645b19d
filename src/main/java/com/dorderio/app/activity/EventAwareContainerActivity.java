package com.dorderio.app.activity;

import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ContainerActivity;

/**
 * An activity that listens to and handles events
 */
public final class EventAwareContainerActivity extends ContainerActivity {
    /**
     * Every event goes unfiltered to the shared handler.
     */
    public final void onEventMainThread(Event event) {
        UtilsKt.handleEvent(this, event);
    }
}
