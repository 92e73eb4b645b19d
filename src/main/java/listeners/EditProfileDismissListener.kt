package listeners

import android.content.DialogInterface
import com.dorderio.app.activity.main.EditProfileActivity

/**
 * Closes the profile editor when its progress or error dialog goes away without the update having
 * finished (the user cancelled it, or gave up after an error).
 */
class EditProfileDismissListener(private val activity: EditProfileActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (!activity.isFinishing)
            activity.finish()
    }
}
