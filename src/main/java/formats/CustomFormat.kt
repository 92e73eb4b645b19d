package formats

import android.content.Intent
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.model.CachedAccount
import com.dorderio.core.base.gson

/**
 * A design of a size of the user's own (the format selection's custom size, the home's custom
 * format): the size, in the unit "UNIT" to begin with, is kept with the user's sizes, and the
 * templates for it open.
 */
class CustomFormat : FormatSizeDialog() {

    override fun getDialogTag(): String = DialogScreen.CUSTOM_FORMAT.name

    override val initialUnit: String
        get() = arguments?.getString("UNIT") ?: super.initialUnit

    override fun onFormatAdded(format: CachedAccount) {
        val activity = activity ?: return
        startActivity(Intent(activity, PickTemplateActivity::class.java).putExtra("argLayoutFormat", gson.toJson(format)))
    }
}
