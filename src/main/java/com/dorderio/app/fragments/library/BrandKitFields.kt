/*
 * Shows a list of brand kit fields that have a value in the user details map, and lets the user
 * pick one for the editor or edit it. `contentValues` holds that map and drives both which rows
 * appear and what text they show. A refresh fetches the details over the network when the user is
 * logged in and none are held, then reloads the rows. Tapping a row checks access, then posts an
 * `Event` and goes back, unless the fragment is in management mode, where a tap edits the field.
 * The add menu offers top-level fields not yet listed; if tapped before the items load, the
 * request waits in `addFlow` until `onItemsLoaded`.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.FontSelection as FontFace
import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.hasGuestLibraryAccess
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.requestSignIn as login
import com.dorderio.app.utilities.toBgrInt
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.createSelectorAlertBuilder as createSelectorAlertBuilderForFragment
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.flyers.R
import extensions.args as ensureArguments
import resources.dp as dpToPx
import resources.getString as localizedString
import extensions.lifecycleActivity

class BrandKitFields : RecyclerFragment<BrandKitField>() {
    companion object {
        const val REQUEST_CODE = 0
    }

    override val screen = Screen.BRAND_KIT_FIELDS

    /**
     * User details keyed by field; while null, `getFilteredItems` yields no rows and `bind` shows
     * empty content.
     */
    var contentValues: Map<String, Collection<String>>? = null

    /**
     * Overwritten in `onCreate` from the ordinal stored under "argBrandKitContext".
     */
    var brandKitContext: BrandKitContext = BrandKitContext.defaultValue()

    /**
     * Set from arguments or by tapping add before loading, and consumed once in `onItemsLoaded`.
     */
    var addFlow = false
    var editorReplaceText = false

    override fun onItemsLoaded(result: Collection<BrandKitField>?) {
        super.onItemsLoaded(result)

        if (result != null)
            // True when every top-level field is already listed; for example, if all top-level
            // fields appear in `result`, the difference is empty and `getMenuRes` drops the add
            // menu.
            allFieldsAdded = (BrandKitField.values().toList().filterParents() - result).isEmpty()

        // Rebuilds the menu so `getMenuRes` sees the new `allFieldsAdded`.
        lifecycleActivity?.invalidateOptionsMenu()

        if (result != null && addFlow) {
            addFlow = false
            // Removing the argument as well as clearing the flag stops a later `onCreate` from
            // reading it back and reopening the dialog.
            arguments?.remove("argAddFlow")
            showAddFieldDialog()
        }
    }

    var allFieldsAdded = false

    fun showAddFieldDialog() {
        // Offers only top-level fields missing from `items`; `which` indexes `empties` in the same
        // order as the titles shown.
        BrandKitField.values().toList().filterParents().let { addableFields ->
            (addableFields - items).let { empties ->
                showDialogWithContentDescriptionsDefaults(createSelectorAlertBuilderForFragment(this, localizedString(R.string.add_new), empties.map { it.title }) { which ->
                    val field = empties[which]

                    if (checkBrandKitAccess(highlight = false)) {
                        lifecycleActivity?.let { activity ->
                            field.edit(activity) {
                                // Rereading the cache after the edit makes `getFilteredItems`
                                // include the new field, so its index can be found and the row
                                // inserted there.
                                contentValues = Cache.userDetails

                                val i = getFilteredItems().indexOf(field)
                                insertItem(i, field)
                                scrollToPosition(toAdapterPosition(i))
                            }
                        }
                    }
                })
            }
        }
    }

    fun checkBrandKitAccess(highlight: Boolean): Boolean {
        return when {
            // Logged-in users, and guests without guest library access, need the library unlocked;
            // a logged-out guest with that access is sent to sign in instead, and the call returns
            // false.
            isLoggedIn() || !hasGuestLibraryAccess() -> when {
                isLibraryUnlocked() -> true
                else -> {
                    showFragmentToastRes(this, R.string.upgrade_now_to_unlock_brand_kit)

                    // The label reads "Use …" for selection (`highlight` true) and "Add …" when
                    // adding a field.
                    upgradeToDefault(lifecycleActivity, "${if (highlight) "Use" else "Add"} ${screenName()}")
                    false
                }
            }
            else -> {
                login()
                false
            }
        }
    }

    fun editField(field: BrandKitField, position: Int) {
        lifecycleActivity?.let { activity ->
            field.edit(activity, field.getValue(contentValues!!)) {
                contentValues = Cache.userDetails
                notifyItemChanged(position)
            }
        }
    }

    private val View.contentText get() = findViewById<TextView>(R.id.tvContent)

    private val View.title get() = findViewById<TextView>(R.id.tvTitle)

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        if (autoRefresh)
            refresh()

        recyclerView.let { rv ->
            brandKit.fieldList.set(rv)
            val padding = dpToPx(4)
            rv.setPadding(padding, padding, padding, padding)
        }

        // Loads cached details so rows can show values before any network reply.
        contentValues = Cache.userDetails
    }

    override fun getFilteredItems(): List<BrandKitField> =
            BrandKitField.values().toList().filterParents().filter { field ->
                field.getValue(contentValues ?: return emptyList()) != null
            }

    override fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitField> = FieldViewHolder(v)
    override fun getLayoutRes(viewType: Int) = R.layout.item_brand_kit_field

    override fun onItemClick(v: View, position: Int) {
        val field = items[position]

        // In management context a tap edits the field instead of selecting it.
        if (brandKitContext.isManagement())
            editField(field, position)
        else if (checkBrandKitAccess(highlight = true)) {
            when {
                // Fields with an empty key offer a chooser: the field's own value first, then
                // non-empty child values. For example, own value "A" with child values "B", "" and
                // null gives ["A", "B"].
                field.isKeyEmpty -> {
                    val values = field.children.mapNotNull { itemOfDifferentType ->
                        itemOfDifferentType.getValue(contentValues!!)?.takeIf { it.isNotEmpty() }
                    }.toMutableList()

                    values.add(0, field.getValue(contentValues!!)!!)

                    showDialogWithContentDescriptionsDefaults(createSelectorAlertBuilderForFragment(this, field.title, values) { which ->
                        if (editorReplaceText)
                            Event("cmdTextChanged", values[which], 0, null, null, null, null, null, null, true).post(0L)
                        else
                            Event("cmdBrandKitElementSelected", null, 0, field.key, BrandKitElement(BrandKitAssetType.TEXT.toString()).apply {
                                content = values[which]
                                textSettings = TextSettings(FontFace(FontFamily("Nunito"), "Regular"), 22f)
                                updateColor((-16777216).toBgrInt)
                            }, brandKitContext).post(0L)

                        // In the chooser case `goBack` runs only after a choice, which is why the
                        // check below skips key-empty fields.
                        goBack()
                    })
                }
                editorReplaceText -> Event("cmdTextChanged", field.cachedValue, 0, null, null, null, null, null, null, true).post(0L)
                else -> Event("cmdBrandKitElementSelected", null, 0, field.key, field.cachedValue, brandKitContext).post(0L)
            }

            if (!field.isKeyEmpty)
                goBack()
        }
    }

    override fun onItemLongClick(v: View, position: Int) =
        editField(items[position], position)

    /**
     * When every field is added, -2 is returned in place of the add menu resource.
     */
    override fun getMenuRes() = if (!allFieldsAdded) R.menu.add else -2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey("argBrandKitContext"))
                // The context travels as its ordinal and is mapped back by index into `values()`.
                brandKitContext = BrandKitContext.values()[ensureArguments().getInt("argBrandKitContext")]

            addFlow = it.getBoolean("argAddFlow")
            editorReplaceText = it.getBoolean("argEditorReplaceText")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        brandKit.fieldList.button.add.set(menu.findItem(R.id.add))
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.add -> {
                when {
                    // Before the first load, the dialog is deferred to `onItemsLoaded` through
                    // `addFlow`.
                    !hasLoaded() -> addFlow = true
                    // Logged in with no details yet: fetch them, reload the rows, then show the
                    // dialog, so it excludes fields already present.
                    isLoggedIn() && contentValues == null -> {
                        showRefreshing()

                        lifecycleActivity?.let { activity ->
                            fetchUserDetails(activity, onError = { _ ->
                                hideRefreshing()
                                toastCheckConnectionOrErrorDefault()
                            }) { _, userDetails ->
                                contentValues = userDetails
                                hideRefreshing()
                                reloadItems()
                                showAddFieldDialog()
                            }
                        }
                    }
                    else -> showAddFieldDialog()
                }

                // Reports the add item as handled in every branch.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun needsNetworkRefresh() =
            isLoggedIn() && contentValues == null

    override fun refreshFromNetwork() {
        if (isLoggedIn()) {
            lifecycleActivity?.let { activity ->
                fetchUserDetails(activity, onError = { _ ->
                    hideRefreshing()
                    if (autoRefresh)
                        toastCheckConnectionOrErrorDefault()
                }) { _, userDetails ->
                    contentValues = userDetails
                    hideRefreshing()
                    reloadItems()
                }
            }
        } else {
            // Logged out, rows reload from whatever map is already held.
            hideRefreshing()
            reloadItems()
        }
    }

    /**
     * Keeps top-level fields; child fields are reached through `children` in `onItemClick`.
     */
    private fun List<BrandKitField>.filterParents() = filter { it.parent == null }

    inner class FieldViewHolder(v: View) : RecyclerFragment<BrandKitField>.ViewHolder(v, true) {
        val titleView: TextView = v.title
        val contentView: TextView = v.contentText

        override fun bind(position: Int, item: BrandKitField) {
            val field = item

            // Tags the row with the field key, or with the lowercase name when the key is empty.
            brandKit.fieldList.button.set(itemView, field.key.takeIf(String::isNotEmpty) ?: field.nameLowerCase)
            titleView.text = field.title
            contentView.text = contentValues?.let { field.getValue(it) }
        }
    }

    /**
     * Created lazily on the first lookup and emptied when the view is destroyed.
     */
    var viewCache: HashMap<Int, View?>? = null

    override fun findViewByIdCached(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        var found = viewCache!![id]
        // A stored null counts as a miss, so ids not found are searched again on each call.
        if (found == null) {
            // With no root view, returns null and caches nothing.
            val root = view ?: return null
            found = root.findViewById(id)
            viewCache!![id] = found
        }
        return found
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops views from the destroyed hierarchy so a recreated view isn't served stale
        // references.
        clearViewCache()
    }
}
