package dialogs

import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreferenceDialogFragmentCompat
import androidx.preference.ListPreferenceDialogFragmentCompat
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat
import com.dorderio.core.util.applyCustomFontAndWhitelabel

/*
 * The dialogs of the settings' text, list and multiple choice preferences, in the app's fonts and
 * brand colours. Each finds its preference through the argument "key" and its target fragment.
 */

/** The dialog of an EditTextPreference */
class EditTextPreferenceDialog : EditTextPreferenceDialogFragmentCompat() {
    override fun onStart() {
        super.onStart()
        (dialog as? AlertDialog)?.applyCustomFontAndWhitelabel(this)
    }
}

/** The dialog of a ListPreference */
class ListPreferenceDialog : ListPreferenceDialogFragmentCompat() {
    override fun onStart() {
        super.onStart()
        (dialog as? AlertDialog)?.applyCustomFontAndWhitelabel(this)
    }
}

/** The dialog of a MultiSelectListPreference */
class MultiSelectListPreferenceDialog : MultiSelectListPreferenceDialogFragmentCompat() {
    override fun onStart() {
        super.onStart()
        (dialog as? AlertDialog)?.applyCustomFontAndWhitelabel(this)
    }
}
