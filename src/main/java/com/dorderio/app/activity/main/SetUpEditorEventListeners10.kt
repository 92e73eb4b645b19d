package com.dorderio.app.activity.main

/**
 * The editor a failed save ([DesignEditorActivitySetUpEditorEventListeners10]) happened in, for the
 * actions offered after it: saving again, signing in again, leaving.
 */
class SetUpEditorEventListeners10(val activity: DesignEditorActivity) {
    companion object {
        /** The editor of [listener], while it is alive. */
        fun of(listener: DesignEditorActivitySetUpEditorEventListeners10): SetUpEditorEventListeners10? =
            DesignEditorActivity.liveEditors().firstOrNull { it.saveFailedListener === listener }?.let { SetUpEditorEventListeners10(it) }
    }
}

/** Leaving the editor after a failed save, with the failure's [error]. */
class SetUpEditorEventListeners10Exit(val outer: SetUpEditorEventListeners10, val error: String?)

/** After the silent sign-in that a failed save asked for: saves again, or closes the editor. */
class DesignEditorActivitySetUpEditorEventListeners10Retry(
    private val listener: DesignEditorActivitySetUpEditorEventListeners10,
    private val autoSave: Boolean
) : (Boolean) -> Unit {
    override fun invoke(isSignedInSilently: Boolean) {
        SetUpEditorEventListeners10.of(listener)?.let { SetUpEditorEventListeners10Handler(it, autoSave)(isSignedInSilently) }
    }
}

/** After the shopping cart was emptied for a failed save: saves again. */
class DesignEditorActivitySetUpEditorEventListeners10Cart(
    private val listener: DesignEditorActivitySetUpEditorEventListeners10,
    private val autoSave: Boolean
) : () -> Unit {
    override fun invoke() {
        SetUpEditorEventListeners10.of(listener)?.let { SetUpEditorEventListeners10Action(it, autoSave)() }
    }
}
