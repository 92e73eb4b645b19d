/*
 * Hosts a preference screen, built from an XML resource, inside a toolbar layout and reuses its
 * fragment when the activity is recreated. The nested fragment inflates that XML from its
 * arguments and tells the activity when preferences exist. It also attaches a scroll listener so
 * the toolbar follows the list's position. The activity's lookup and click helpers reach
 * preferences through the stored fragment, so they return null until onCreate has set it.
 * Edit-text, list and multi-select preferences open custom dialog fragments instead of the library
 * defaults.
 */
package com.dorderio.core.activity

import com.dorderio.flyers.R
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.XmlRes
import androidx.preference.DialogPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import resources.getString as resString
import extensions.withArguments as withArgs
import com.dorderio.core.util.removeScrollListenerAndUpdateToolbar
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.CheckedTextView
import com.dorderio.core.view.RadioButton
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextView
import com.google.android.material.textfield.TextInputEditText
import dialogs.EditTextPreferenceDialog
import dialogs.ListPreferenceDialog
import dialogs.MultiSelectListPreferenceDialog
import fragments.RecyclerScrollListener
import extensions.args

abstract class ToolbarPreferenceActivity : ToolbarActivity() {

    var preferenceFragment: ToolbarPreferenceFragment? = null

    @XmlRes abstract fun getPreferencesXml(): Int

    abstract fun onPreferencesReady()

    override val layoutResId = R.layout.activity_container_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fragmentManager = supportFragmentManager

        // The fragment is looked up by tag only on recreation. Otherwise a new one gets the XML id
        // under "item" and is added to the container, so a restored activity never stacks a second
        // fragment.
        val f = (if (savedInstanceState != null) fragmentManager.findFragmentByTag("PREFERENCE_FRAGMENT") else null) as ToolbarPreferenceFragment?
                ?: ToolbarPreferenceFragment().apply { withArgs("item" to getPreferencesXml()) }.also {
                    fragmentManager.beginTransaction().add(R.id.container, it, "PREFERENCE_FRAGMENT").commit()
                }

        preferenceFragment = f
    }

    /**
     * Views the superclass cannot create are mapped by tag name to the app's own widget classes,
     * with EditText mapped to the material TextInputEditText. Any other tag yields null so normal
     * inflation carries on.
     */
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
        super.onCreateView(name, context, attrs) ?: when (name) {
            "TextView" -> TextView(this, attrs)
            "EditText" -> TextInputEditText(this, attrs)
            "CheckBox" -> CheckBox(this, attrs)
            "CheckedTextView" -> CheckedTextView(this, attrs)
            "RadioButton" -> RadioButton(this, attrs)
            "Switch" -> Switch(this, attrs)
            else -> null
        }

    /**
     * The return inside the let leaves the whole method, without a scroll event, when the fragment
     * has no view or no list yet.
     */
    override fun refreshNavigation() {
        super.refreshNavigation()

        // Get a scroll event to update the toolbar if the content scroll position did not change
        preferenceFragment?.let { f ->
            f.scrollListener?.onScrolled(f.view?.findViewById<View>(R.id.recycler_view) as? RecyclerView ?: return, 0, 0)
        }
    }

    //region Fragment delegates
    
    fun findPreferenceTitled(id: Int, title: Int): Preference? =
            findPreference(id, resString(title))

    /**
     * The id names a string resource used as the preference key. A given title replaces the
     * preference title and, for dialog preferences, the dialog title too. For example, a
     * ListPreference found with title "Theme" shows "Theme" in both places.
     */
    fun findPreference(id: Int, title: String? = null): Preference? {
        val pref = preferenceFragment?.findPreference<Preference>(resString(id))

        if (pref != null && title != null) {
            pref.title = title

            if (pref is DialogPreference)
                pref.dialogTitle = title
        }

        return pref
    }

    fun setPreferenceClickAction(p: Preference?, action: () -> Unit) {
        p?.onPreferenceClickListener = PreferenceClickListener(action)
    }

    //endregion

    class PreferenceClickListener(val action: () -> Unit) : Preference.OnPreferenceClickListener {
        /**
         * The action runs first, then true is returned to mark the click as handled.
         */
        override fun onPreferenceClick(preference: Preference) = action().let { true }
    }

    class ToolbarPreferenceFragment : PreferenceFragmentCompat() {

        var scrollListener: RecyclerView.OnScrollListener? = null

        //region Lifecycle

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The resource id is read back from the "item" argument the activity stored.
            addPreferencesFromResource(args().getInt("item"))
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            // After super returns, the hierarchy from onCreatePreferences is in place, so the host
            // can look up preferences. The unchecked cast requires the host to be a
            // ToolbarPreferenceActivity.
            super.onActivityCreated(savedInstanceState)

            (activity as ToolbarPreferenceActivity).onPreferencesReady()
        }

        override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): RecyclerView =
                super.onCreateRecyclerView(inflater, parent, savedInstanceState).apply {
                    itemAnimator = null
                    layoutAnimation = null

                    val listener = RecyclerScrollListener(this@ToolbarPreferenceFragment)
                    addOnScrollListener(listener)
                    // A zero-delta call applies the toolbar state for the starting position before
                    // any real scroll, and the listener is kept for refreshNavigation and
                    // onDestroyView.
                    listener.onScrolled(this, 0, 0)
                    scrollListener = listener
                }

        override fun onDestroyView() {
            // The list is looked up and its listener removed before super runs, while the view
            // still exists.
            removeScrollListenerAndUpdateToolbar(this, view?.findViewById<View>(R.id.recycler_view) as? RecyclerView, scrollListener)

            super.onDestroyView()
        }

        //endregion

        //region Overridden functions from PreferenceFragmentCompat

        override fun onDisplayPreferenceDialog(preference: Preference) {
            val callback = activity as? PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback

            // If the host handles the dialog, or a dialog under the library's tag is already
            // showing, the superclass decides instead.
            if (callback?.onPreferenceDisplayDialog(this, preference) == true || parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null)
                return super.onDisplayPreferenceDialog(preference)

            when (preference) {
                is EditTextPreference -> EditTextPreferenceDialog()
                is ListPreference -> ListPreferenceDialog()
                is MultiSelectListPreference -> MultiSelectListPreferenceDialog()
                else -> return super.onDisplayPreferenceDialog(preference)
            }.apply {
                // Each dialog gets the preference key and targets this fragment. It is shown under
                // the same tag checked above, so a second tap while one is open goes to the
                // superclass.
                withArgs("key" to preference.key)
                setTargetFragment(this@ToolbarPreferenceFragment, 0)
                show(this@ToolbarPreferenceFragment.parentFragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
            }
        }

        //endregion

    }

}
