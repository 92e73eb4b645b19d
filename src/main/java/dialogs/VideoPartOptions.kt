package dialogs

import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.core.fragment.FileSourceDialog
import com.dorderio.flyers.R
import utils.callerId

/**
 * How to start a video (the home's and the projects list's create buttons in the video app): from
 * a video, from an image or GIF, or from a blank frame. The choice goes back to the screen that
 * opened the dialog (its caller id, see utils.setCallerId) as "cmdExecuteAction" with the
 * [VideoPart.Type] as data.
 */
class VideoPartOptions : FileSourceDialog<VideoPart.Type>() {

    override fun getDialogTag(): String = DialogScreen.VIDEO_PART_OPTIONS.name

    override val title: String get() = "Video part options"

    override fun getDialogTitleRes(): Int = R.string.video

    override fun getDefaultIconTint(): Int = R.attr.iconActive

    override val initialItems: List<VideoPart.Type> get() {
        // The options read "start from …", not "add …"
        VideoPart.Type.adding = false
        return listOf(VideoPart.Type.VIDEO, VideoPart.Type.IMAGE, VideoPart.Type.BLANK)
    }

    override fun onItemClick(v: View, position: Int) {
        val type = items.getOrNull(position) ?: return
        Event("cmdExecuteAction", number = callerId.toInt(), data = type).post(0L)
        dismiss()
    }
}
