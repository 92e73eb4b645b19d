/*
 * When a dialog closes, clears the editor activity's `dialog` field, finding the activity through
 * `SetUpEditorEventListeners10.of` and the wrapped listener.
 */
package o

import android.content.DialogInterface
import com.dorderio.app.activity.main.DesignEditorActivitySetUpEditorEventListeners10
import com.dorderio.app.activity.main.SetUpEditorEventListeners10

/** The save failure dialog closed: its editor forgets it. */
class DialogDismissListener(private val listener: DesignEditorActivitySetUpEditorEventListeners10) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // The `===` check clears the field only if it still holds this same dialog, so a newer
        // dialog stored since is kept; a null lookup does nothing.
        SetUpEditorEventListeners10.of(listener)?.activity?.let { if (it.dialog === dialog) it.dialog = null }
    }
}
