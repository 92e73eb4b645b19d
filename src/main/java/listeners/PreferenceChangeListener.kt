package listeners

import androidx.preference.Preference

/**
 * Hands each new value of a preference to [onChange] (as the preference reports it: the chosen
 * entry value of a list, the state of a switch) and lets the preference keep it.
 */
class PreferenceChangeListener(private val onChange: (Any) -> Unit) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        if (newValue != null)
            onChange(newValue)
        return true
    }
}
