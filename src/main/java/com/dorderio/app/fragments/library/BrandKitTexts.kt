/*
 * Shows a brand kit's saved text snippets for the current folder as a grid, and lets the user add,
 * edit, rename, remove or pick them. Items are read from brandKitContext.getTexts() under
 * currentFolderId, and saveItems writes them back there. The view type decides the holder: 0 gives
 * a content row, values below -4 give the add tile, and the base class handles the rest. A click
 * opens the content editor, posts a text-changed event while picking, or selects the item,
 * depending on canEdit and isPicking.
 */
package com.dorderio.app.fragments.library

import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.TextSettings
import com.dorderio.app.model.getTexts
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.toBgrInt
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.showEditTextDialogForFragment
import com.dorderio.flyers.R
import f0.FragmentUtils
import menus.ActionPopupMenu
import org.json.JSONObject
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.FontSelection
import kotlin.math.max

class BrandKitTexts : BrandKitElementsWithPlaceholders<BrandKitText>() {

    override val screen = Screen.BRAND_KIT_TEXTS

    /**
     * Binds the item's text into tvContent after the base holder binds the name.
     */
    inner class ContentViewHolder(v: View) : NamedElementViewHolder(v, true) {
        val contentView: TextView = v.findViewById(R.id.tvContent)

        init {
            // When the context has editable content but this screen cannot edit it, the hint is
            // cleared so empty items show no prompt.
            if (!canEdit && brandKitContext.hasEditableContent())
                contentView.hint = null
        }

        override fun bind(position: Int, item: BrandKitText) {
            super.bind(position, item)
            contentView.text = item.text
        }
    }

    /**
     * View type 0 is the content row; every other type is built by the base class.
     */
    override fun createContentViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitText> =
        if (viewType != 0) super.createContentViewHolder(v, viewType) else ContentViewHolder(v)

    override val emptyLayout get() = if (canEdit && searchQuery.isEmpty()) R.layout.item_brand_kit_text_empty else R.layout.item_empty

    override val assetType get() = BrandKitAssetType.TEXT

    /**
     * Sits one lower while the text-specific empty layout is in use, for example -5 instead of -4.
     */
    override val firstItemIndex get() = -4 - (if (emptyLayout == R.layout.item_brand_kit_text_empty) 1 else 0)

    /**
     * One header, plus one for the add tile when the kit is not read-only.
     */
    override val headerCount get() = 1 + (if (canAddItems()) 1 else 0)

    override val isEditable get() = true

    override fun canAddItems() = !brandKitContext.isReadOnly()

    override fun cachedItems() = brandKitContext.getTexts()[currentFolderId]

    /**
     * View types below -4 get the add tile, and the cast expects the base class to return this
     * fragment's ViewHolder.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerFragment<BrandKitText>.ViewHolder =
        if (viewType < -4) AddViewHolder(v) else super.createViewHolder(v, viewType) as ViewHolder

    override fun itemLayoutId(viewType: Int): Int = when (viewType) {
        // Uses the editable layout under the same condition that ContentViewHolder checks before
        // clearing its hint.
        0 -> if (canEdit && brandKitContext.hasEditableContent()) R.layout.item_brand_kit_text_edit else R.layout.item_brand_kit_text
        1 -> R.layout.item_brand_kit_text_add
        else -> super.itemLayoutId(viewType)
    }

    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (checkAccess()) {
            showEditTextDialogForFragment(
                R.string.add_new,
                R.string.enter_your_text_here,
                textInputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            ) { content ->
                if (content.isNotEmpty()) {
                    addItem(BrandKitText(BrandKitAssetType.TEXT.toString())) {
                        text = content
                        // Each new text starts with a fixed font family in Regular style at size
                        // 22, with its color passed through toBgrInt.
                        settings = TextSettings(FontSelection(FontFamily("Nunito"), "Regular"), 22f)
                        applyColor(toBgrInt(-16777216))
                    }
                    null
                } else
                    R.string.must_not_be_empty
            }
        }
    }

    override fun onItemClick(item: BrandKitText) {
        when {
            // Editing wins over picking, so while editing is allowed a tap never posts a pick
            // event.
            canEdit && brandKitContext.hasEditableContent() -> editContent(item)

            isPicking -> {
                if (checkAccess(true)) {
                    // In the editor, the app bar is expanded before the chosen text is posted.
                    if (brandKitContext.isInEditor())
                        FragmentUtils.toolbarActivity(this)?.setAppBarExpanded(true)

                    Event("cmdTextChanged", text = item.text, requiresPremium = true).post(0L)
                }
            }

            else -> selectItem(item, null)
        }
    }

    override fun showItemMenu(view: View, position: Int) {
        val item = items[position]
        val activity = activity ?: return
        val popupMenu = ActionPopupMenu(activity, view, Gravity.BOTTOM or Gravity.END)
        // The second label reads edit name or add name, depending on whether the item already has
        // a name.
        popupMenu.setActions(
            R.id.edit to R.string.edit,
            R.id.edit_name to (if (!item.name.isNullOrEmpty()) R.string.edit_name else R.string.add_name),
            R.id.delete to R.string.remove
        )
        popupMenu.inflate(R.menu.brand_kit_text)
        // Passes the three inflated menu items to the brandKit.button entries.
        brandKit.button.edit.set(popupMenu.menu.findItem(R.id.edit))
        brandKit.button.editName.set(popupMenu.menu.findItem(R.id.edit_name))
        brandKit.button.remove.set(popupMenu.menu.findItem(R.id.delete))
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.delete -> deleteItem(item)
                R.id.edit -> editContent(item)
                R.id.edit_name -> editName(item, position)
            }

            // Every menu click is reported as handled, including ids this listener ignores.
            true
        }
        popupMenu.show()
    }

    fun editContent(item: BrandKitText) = showEditTextDialogForFragment(
        R.string.default_content,
        R.string.enter_your_text_here,
        text = item.text,
        textInputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    ) { newContent ->
        when {
            // Unchanged text, or empty input for an already empty text, makes no edit. Emptying a
            // non-empty text returns must_not_be_empty, so a set text cannot be blanked here.
            newContent == item.text -> null
            newContent.isEmpty() && item.text.isNullOrEmpty() -> null
            newContent.isNotEmpty() -> {
                editItem(item) {
                    text = newContent
                }
                null
            }
            else -> R.string.must_not_be_empty
        }
    }

    /**
     * A width of 1000 gives 4 columns; any width under 480 gives 1.
     */
    override val columnCount get() = max(1, screenSize.x / 240)

    override fun parseItem(joItem: JSONObject) = BrandKitText(joItem)

    override fun newItem(type: String) = BrandKitText(type)

    override fun copyItem(item: BrandKitAsset) = item.clone()

    /**
     * Null entries are dropped before the list is stored under the current folder.
     */
    override fun saveItems(items: List<BrandKitText?>) {
        brandKitContext.getTexts().put(currentFolderId, items.filterNotNull())
    }

    /**
     * When adding is allowed, position 0 is given a span of 25; all other positions return -2.
     */
    override fun getItemSpan(position: Int) = if (position == 0 && canAddItems()) 25 else -2

    /**
     * Tapping the tile starts adding, and so does the only entry left in its bMore menu, which
     * reuses brand_kit_text with the name and delete items removed.
     */
    inner class AddViewHolder(v: View) : ViewHolder(v) {
        init {
            v.setOnClickListener {
                onAddClick()
            }

            v.findViewById<View>(R.id.bMore).setOnClickListener { view ->
                val activity = activity ?: return@setOnClickListener
                val popupMenu = ActionPopupMenu(activity, view, Gravity.BOTTOM or Gravity.END)
                popupMenu.setActions(
                    R.id.edit to R.string.edit
                )
                popupMenu.inflate(R.menu.brand_kit_text)
                popupMenu.menu.removeItem(R.id.edit_name)
                popupMenu.menu.removeItem(R.id.delete)
                popupMenu.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.edit -> onAddClick()
                    }

                    true
                }
                popupMenu.show()
            }
        }
    }
}
