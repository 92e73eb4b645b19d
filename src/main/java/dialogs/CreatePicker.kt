package dialogs

import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.FileSourceDialog
import com.dorderio.flyers.R
import utils.callerId

/**
 * What to create (the projects list's create button and the home's add button when templates are
 * hidden): the [CreateFlow]s this app offers. The one picked goes back to the screen that opened
 * the dialog (its caller id, see utils.setCallerId) as "cmdExecuteAction" with the flow as data.
 */
class CreatePicker : FileSourceDialog<CreateFlow>() {

    override fun getDialogTag(): String = DialogScreen.CREATE_PICKER.name

    override val title: String get() = "Create picker"

    override fun getDialogTitleRes(): Int = R.string.layout_create

    override fun getDefaultIconTint(): Int = R.attr.iconActive

    override val initialItems: List<CreateFlow> get() = CreateFlow.values().filter { it.isDisplayed() }

    override fun onItemClick(v: View, position: Int) {
        val flow = items.getOrNull(position) ?: return
        Event("cmdExecuteAction", number = callerId.toInt(), data = flow).post(0L)
        dismiss()
    }
}
