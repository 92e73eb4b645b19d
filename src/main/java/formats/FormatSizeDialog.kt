package formats

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.addCustomFormat
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.flyers.R

/**
 * A size of the user's own: a name, a width and a height in a unit. The size is kept with the
 * user's other sizes (the "my formats" section) and told to the format screens as
 * "cmdAddCustomFormat" with the new format as data; then [onFormatAdded] does what the dialog is
 * for.
 */
abstract class FormatSizeDialog : DialogScreenFragment() {

    override val layoutResource: Int
        get() = R.layout.dialog_custom_format

    override fun getDialogTitleRes(): Int = R.string.add_your_own_format

    /** The unit the dialog starts with */
    open val initialUnit: String
        get() = "px"

    private val nameField: EditText? get() = view?.findViewById(R.id.etName)
    private val widthField: EditText? get() = view?.findViewById(R.id.etWidth)
    private val heightField: EditText? get() = view?.findViewById(R.id.etHeight)
    private val unitSpinner: Spinner? get() = view?.findViewById(R.id.sUnit)

    override fun setUpContent(savedInstanceState: Bundle?) {
        val spinner = unitSpinner ?: return
        spinner.adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_dropdown_item, UNITS)
        spinner.setSelection(UNITS.indexOf(initialUnit).coerceAtLeast(0))
    }

    override fun configureBuilder(db: AlertDialog.Builder) {
        db.setPositiveButton(R.string.layout_create, null)
        db.setNegativeButton(android.R.string.cancel) { _, _ -> }
    }

    /** The button keeps the dialog open while the size is not valid */
    override fun onAlertShown(d: AlertDialog) {
        super.onAlertShown(d)
        d.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { submit() }
    }

    private fun submit() {
        val width = widthField?.text?.toString()?.replace(',', '.')?.toFloatOrNull()
        val height = heightField?.text?.toString()?.replace(',', '.')?.toFloatOrNull()
        if (width == null || width <= 0f) {
            widthField?.error = getString(R.string.please_specify)
            return
        }
        if (height == null || height <= 0f) {
            heightField?.error = getString(R.string.please_specify)
            return
        }

        val unit = UNITS[unitSpinner?.selectedItemPosition?.coerceIn(UNITS.indices) ?: 0]
        val format = addCustomFormat(nameField?.text?.toString(), width, height, unit)
        Event("cmdAddCustomFormat", number = activity?.hashCode() ?: 0, data = format, flag = true).post(0L)
        onFormatAdded(format)
        dismiss()
    }

    /** What the dialog does with the new size */
    abstract fun onFormatAdded(format: CachedAccount)

    companion object {
        /** The units a size can be in */
        val UNITS = listOf("px", "mm", "cm", "in")
    }
}
