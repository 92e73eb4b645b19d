package dialogs

import android.graphics.drawable.Drawable
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.app.model.PrintOptions
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.FileSourceDialog
import com.dorderio.core.fragment.FileSourceItem
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken

/**
 * The choices of one print option of an order (OrderPrintActivity): its paper size, paper type,
 * finish or printing sides ("index", the ordinal of the [PrintOptions.Type]). It lists the
 * choices of the first order ("argAllOptions") that this order offers too ("argOptions"), named
 * for the order's country ("argCountryCodes"), the current one ("item") ticked. The choice goes
 * back as "cmdPrintOptionSelected" with the value as text and the type as data.
 */
class PrintOptionPicker : FileSourceDialog<PrintOptionPicker.Option>() {

    /** A choice: its value and its name */
    class Option(val value: String, override val title: String?, val selected: Boolean) : FileSourceItem {
        override val iconId: Int? get() = if (selected) R.drawable.ic_done_24dp else R.drawable.solid_circle_stroked
        override val titleId: Int? get() = null
        override val contentDescription: String? get() = value
        override val icon: Drawable? get() = null
    }

    private val optionType: PrintOptions.Type
        get() = PrintOptions.Type.values().getOrElse(arguments?.getInt("index") ?: 0) { PrintOptions.Type.PAPER_SIZE }

    override fun getDialogTag(): String = DialogScreen.PRINT_OPTION_PICKER.name

    override val title: String get() = "Print option picker"

    override fun getDialogTitleRes(): Int = optionType.titleId

    override fun getDefaultIconTint(): Int = R.attr.iconActive

    private fun listArgument(key: String): List<String>? =
        arguments?.getString(key)?.let { gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) }

    override val initialItems: List<Option> get() {
        val type = optionType
        val country = arguments?.getString("argCountryCodes")
        val selected = arguments?.getString("item")
        val offered = listArgument("argOptions")
        val all = listArgument("argAllOptions") ?: offered ?: emptyList()
        return all.filter { offered == null || it in offered }
            .map { Option(it, type.localize(it, country) ?: it, it == selected) }
    }

    override fun onItemClick(v: View, position: Int) {
        val option = items.getOrNull(position) ?: return
        Event("cmdPrintOptionSelected", option.value, data = optionType).post(0L)
        dismiss()
    }
}
