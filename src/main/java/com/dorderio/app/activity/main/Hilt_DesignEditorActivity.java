/*
 * Design editor activity base that passes the top-bar action array to EditorActivity and injects
 * the concrete DesignEditorActivity through DesignEditorInjector. A listener added in the
 * constructor triggers injection once a context is available.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.app.ui.compose.editor.EditorTopBarActionType;

public abstract class Hilt_DesignEditorActivity extends EditorActivity {
    public boolean injected = false;

    public Hilt_DesignEditorActivity(EditorTopBarActionType[] typeEmpty) {
        super(typeEmpty);
        // Registering in the constructor puts the listener in place before the activity's creation
        // dispatches context availability.
        addContextListener();
    }

    // Injects as soon as a context is available
    private void addContextListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    @Override
    public void inject() {
        if (!injected) {
            // Later calls are no-ops; the cast fails unless the instance is a
            // DesignEditorActivity.
            injected = true;
            ((DesignEditorInjector) generatedComponent()).inject((DesignEditorActivity) this);
        }
    }
}
