/*
 * Shows a grid of color swatches and turns each tap into either a result for the calling activity
 * or a popup of actions for that color. onCreate reads the arguments (type, brand-kit context,
 * palette) before createItems builds the list, so the fields must be set first. A short tap in an
 * editor or selection context returns the color and finishes the activity. Any other tap opens a
 * menu to copy it, add it to the brand kit or remove it from recents, or simply copies it.
 * onEventMainThread keeps the stored palette and its argument in step with palette updates.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import resources.hexColor as colorToHex
import resources.dimen as dimenPx
import resources.dp as dpToPx
import resources.getString as getStringFormatted
import common.putObject as putList
import helpers.copyToClipboard
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.ColorsType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.addRecentColor
import com.dorderio.app.utilities.hasGuestLibraryAccess
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.recentColors
import com.dorderio.app.utilities.requestSignIn
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.flyers.R
import extensions.args
import fragment.argsIndex
import fragment.clearResult
import org.json.JSONObject
import menus.ActionPopupMenu
import types.IntListType

class Colors : RecyclerFragment<Int>() {

    /**
     * Each item is a packed color int, so binding only paints the card background with it.
     */
    inner class ColorViewHolder(v: View) : ViewHolder(v, true) {
        val cardView: CardView = v.findViewById(R.id.cvCircle)

        override fun bind(position: Int, item: Int) {
            cardView.setCardBackgroundColor(item)
        }
    }

    override val screen = Screen.COLORS

    /**
     * When false, a returned color is not added to the recent colors; onCreate reads it from
     * "argShowBrandKitAndAddToRecent".
     */
    var showBrandKitAndAddToRecent = true
    var brandKitContext = BrandKitContext.getDefault()
    var type = ColorsType.RECENT
    /**
     * Derived from type in onCreate; it decides whether the delete action exists and whether the
     * menu is shown at all.
     */
    var isRecent = true
    var brandKitPalette: BrandKitPalette? = null

    /**
     * True only when a palette is loaded, it holds fewer than six colors, and the context is
     * unmanaged or "assets_manage" is enabled. A palette with six colors, or no palette at all,
     * gives false.
     */
    val canEditPalette
        get() = brandKitPalette?.colors?.let { colors ->
            colors.size < 6 && (!brandKitContext.isManaged || "assets_manage".isFeatureEnabled)
        } ?: false

    override fun hasDivider(): Boolean = false

    override fun isStatic(): Boolean = true

    override val layoutId: Int get() = R.layout.fragment_static_list

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_color

    override val columnCount: Int get() = 2

    /**
     * Divides the width left after the 24dp of horizontal padding by one swatch plus a margin on
     * each side. For example, a 1080 px view with 24dp as 72 px and 150 px per swatch gives 1008 /
     * 150 = 6 columns by integer division.
     */
    override fun getItemWidthInColumns(): Int =
        (viewSize.x - 24.dpToPx) / (2 * R.dimen.color_circle_margin.dimenPx + R.dimen.color_circle_diameter.dimenPx)

    /**
     * An explicit "argColors" list wins; otherwise RECENT shows the stored recents and every other
     * type shows the default colors.
     */
    override fun createItems(): List<Int> =
        args.getIntegerArrayList("argColors") ?: if (type == ColorsType.RECENT) recentColors else ColorsType.getDefaultColors()

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Int> = ColorViewHolder(v)

    override fun onItemClick(v: View, position: Int) { onColorClick(v, position, longPress = false) }

    override fun onItemLongClick(v: View, position: Int) { onColorClick(v, position, longPress = true) }

    fun onColorClick(v: View, position: Int, longPress: Boolean) {
        val color = items[position]

        // A long press never takes this branch, so it always reaches the menu or copy path even in
        // editor or selection contexts.
        if (!longPress && (brandKitContext.isEditor || brandKitContext.isSelection)) {
            if (showBrandKitAndAddToRecent)
                color.addRecentColor()

            // The result is set before finish so the caller receives the color under "item".
            activity?.let { a ->
                clearResult(this)
                a.setResult(Activity.RESULT_OK, Intent().putExtra("item", color))
            }

            activity?.finish()
        } else {
            // The menu is shown only when it can offer more than copying; otherwise the hex is
            // copied at once.
            if (canEditPalette || isRecent) {
                val hex = color.colorToHex
                activity?.let { a ->
                    with(ActionPopupMenu(a, v)) {
                        withActionId(R.id.delete to R.string.remove)
                        itemOrder = intArrayOf(R.id.copy, R.id.add_to_brand_kit, R.id.delete)
                        inflate(R.menu.color)

                        menu.findItem(R.id.copy).also {
                            colorPicker.button.copy.set(it)
                            // The copy entry shows the hex itself as its title.
                            it.title = hex
                        }

                        if (canEditPalette)
                            menu.findItem(R.id.add_to_brand_kit).also {
                                colorPicker.button.addToBrandKit.set(it)
                                // Falls back to the palette id when it has no name
                                it.title = R.string.add_to_s.getStringFormatted(brandKitPalette!!.name ?: brandKitPalette!!.paletteId)
                            }
                        else
                            menu.removeItem(R.id.add_to_brand_kit)

                        // Only recent colors can be removed
                        if (isRecent)
                            colorPicker.button.remove.set(menu.findItem(R.id.delete))
                        else
                            menu.removeItem(R.id.delete)

                        // Returns true for every item, so each click counts as handled.
                        setOnMenuItemClickListener { item ->
                            when (item.itemId) {
                                R.id.copy -> {
                                    activity?.copyToClipboard(hex, R.string.colors, R.string.color_copied_to_clipboard, R.string.error)
                                }
                                R.id.add_to_brand_kit -> {
                                    // Guests who have library access are asked to sign in;
                                    // unlocked users post the add command; everyone else gets a
                                    // toast and the upgrade flow.
                                    if (!isLoggedIn && hasGuestLibraryAccess)
                                        requestSignIn()
                                    else if (isLibraryUnlocked)
                                        // The palette travels with the event only when its
                                        // paletteId is above zero; otherwise null is sent.
                                        Event("cmdAddColorToBrandKit", number = color, data = if (brandKitPalette!!.paletteId > 0L) brandKitPalette else null).post(0L)
                                    else {
                                        showFragmentToastRes(R.string.upgrade_now_to_unlock_brand_kit)
                                        activity.upgradeToDefault("Add Brand Kit Colors")
                                    }
                                }
                                R.id.delete -> {
                                    // The persisted recents are rewritten without the color, then
                                    // matching entries are removed from the shown list.
                                    val editable = recentColors
                                    editable.remove(color)
                                    userPrefs.putList("userPrefsKeyRecentColors", editable, IntListType())
                                    removeItems { it == color }
                                }
                            }

                            true
                        }
                        show()
                    }
                }
            } else {
                activity?.copyToClipboard(color.colorToHex, R.string.colors, R.string.color_copied_to_clipboard, R.string.error)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to the field's current value when the argument is absent.
        showBrandKitAndAddToRecent = args.getBoolean("argShowBrandKitAndAddToRecent", showBrandKitAndAddToRecent)
        // argsIndex is used as an enum ordinal; an out-of-range value throws.
        type = ColorsType.values()[argsIndex]
        if (args.containsKey("argBrandKitContext"))
            brandKitContext = BrandKitContext.values()[args.getInt("argBrandKitContext")]
        // No "argPalette" leaves the palette null, which makes canEditPalette false.
        brandKitPalette = args.getString("argPalette")?.let { BrandKitPalette(JSONObject(it)) }
        isRecent = type == ColorsType.RECENT
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        setUpRecycler(savedInstanceState)
        if (needsRefresh)
            refresh()

        // Picks a test key by type; any other type registers none.
        val key: TestKey? = when (type) {
            ColorsType.DESIGN, ColorsType.EXTRACTED -> colorPicker.colorList.inDesign
            ColorsType.RECENT -> colorPicker.colorList.recent
            ColorsType.DEFAULT -> colorPicker.colorList.more
            else -> null
        }
        key?.set(recyclerView)
        // 12dp on each side adds up to the 24dp subtracted in getItemWidthInColumns.
        recyclerView.setPadding(12.dpToPx, 8.dpToPx, 12.dpToPx, 8.dpToPx)
    }

    override fun onSetupToolbar() { }

    /**
     * Only reacts when "argPalette" is present and the updated palette has the same paletteId. A
     * true flag drops the palette and its argument; otherwise the new JSON is written back into
     * the arguments so that onCreate restores the latest palette after recreation.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdBrandKitPaletteUpdated" -> {
                arguments?.let { args ->
                    if (args.containsKey("argPalette"))
                        (event.data as? BrandKitPalette)?.let { palette ->
                            if (palette.paletteId == brandKitPalette?.paletteId)
                                (if (event.flag == true) {
                                    args.remove("argPalette")
                                    null
                                } else {
                                    args.putString("argPalette", palette.toJsonWithId().toString())
                                    palette
                                }).let { brandKitPalette = it }
                        }
                }
            }
        }
    }
}
