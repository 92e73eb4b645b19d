package formats

import com.dorderio.app.DialogScreen
import com.dorderio.app.model.CachedAccount

/**
 * Adds a size of the user's own to the create screen's formats (its "add your own format" tab);
 * the create screen shows it among the user's formats.
 */
class AddFormat : FormatSizeDialog() {

    override fun getDialogTag(): String = DialogScreen.ADD_FORMAT.name

    override fun onFormatAdded(format: CachedAccount) = Unit
}
